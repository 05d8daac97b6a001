/*
 * Uploads a firmware file to the connected car on a worker thread and reports progress and the
 * final result through Callback. start resets the state, registers a receiver for data and
 * disconnect broadcasts, and then runs upload. upload reads the whole file, sends A0 with its
 * length, then A1 packets, then A2 with the byte sum, each through GattUtils.RequestQueue. It then
 * polls until the receiver stores A3's status in verdict, the link drops, the user cancels, or 5 s
 * pass. The receiver is unregistered and onFinish is called on the worker thread.
 */
package com.ralrirex.app.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads a firmware image to the car over BLEServiceTpad's connection, on its own thread: A0 with
 * the size, A1 packets with the bytes, A2 with their sum, then the car's A3 verdict.
 */
public class OtaUpgrader {
    private static final String TAG = "OtaUpgrader";
    public static final int RESULT_OK = 0;
    public static final int RESULT_REJECTED = 1;
    public static final int RESULT_LINK_LOST = 2;
    public static final int RESULT_TIMEOUT = 3;
    public static final int RESULT_NO_FILE = 4;
    public static final int RESULT_CANCELLED = 10;
    /**
     * With the A1 type byte in front, each packet is at most 20 bytes.
     */
    private static final int CHUNK = 19;
    private static final long REPLY_TIMEOUT_MS = 5000;

    /**
     * Cleared by the screens' Cancel buttons, which stops a running upload.
     */
    public static volatile boolean otaFlag = false;

    private final Context context;
    private final Callback callback;
    private final GattUtils.RequestQueue queue = GattUtils.createRequestQueue();
    private String patchPath;
    /**
     * Both flags are volatile because they are written on other threads and read by the upload
     * thread's polling loops.
     */
    private volatile boolean stopped;
    private volatile boolean linkLost;
    /**
     * A3's status byte, or -1 until it arrives.
     */
    private volatile int verdict;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(intent.getAction())) {
                linkLost = true;
                return;
            }
            byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_ORIG_DATA");
            // Only packets that start with 0xA3 and are at least two bytes long set the verdict;
            // any other data is ignored.
            if (data != null && data.length >= 2 && data[0] == (byte) 0xA3) {
                verdict = data[1] & 0xff;
            }
        }
    };

    public interface Callback {
        void onProgress(int realSize, int precent);

        void onFinish(int result);
    }

    /**
     * The car is the one BLEServiceTpad is connected to, which is the one at address.
     */
    public OtaUpgrader(Context context, String address, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setPatchFilePath(String path) {
        patchPath = path;
    }

    /**
     * File.length gives 0 for a missing file, so a bad path turns into an empty image unless the
     * open fails first.
     */
    public int getPatchSize() {
        return (int) new File(patchPath).length();
    }

    /**
     * The state is reset and the receiver registered before the thread starts, so an early A3 or
     * disconnect is not missed.
     */
    public void start() {
        stopped = false;
        linkLost = false;
        verdict = -1;
        IntentFilter filter = new IntentFilter("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = upload();
                Log.d(TAG, "upload result: " + result);
                // This is reached on every return from upload, so each start unregisters exactly
                // once.
                context.unregisterReceiver(receiver);
                callback.onFinish(result);
            }
        }, TAG).start();
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Drops the link, so that the car restarts on its new firmware.
     */
    public void disconnect() {
        if (BLEServiceTpad.activeGatt != null) {
            BLEServiceTpad.activeGatt.disconnect();
        }
    }

    private boolean cancelled() {
        // otaFlag must be true before start. If it is false, A0 is still sent, but the loop
        // returns RESULT_CANCELLED before the first A1.
        return stopped || !otaFlag;
    }

    private boolean write(byte[] packet) {
        return queue.write(BLEServiceTpad.activeGatt, BLEServiceTpad.writeCharacteristic, packet);
    }

    private static byte[] withInt(int type, long value) {
        // Writes the type, then the low four bytes of value, least significant first; for example,
        // withInt(0xA0, 1000) gives A0 E8 03 00 00.
        return new byte[] {(byte) type, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    private int upload() {
        byte[] image = new byte[getPatchSize()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(patchPath))) {
            // If the file is shorter than the size read just before, readFully throws
            // EOFException, which also yields RESULT_NO_FILE.
            in.readFully(image);
        } catch (IOException e) {
            return RESULT_NO_FILE;
        }
        // Any failed write, including an acknowledgement that times out in RequestQueue, is
        // reported as RESULT_LINK_LOST.
        if (!write(withInt(0xA0, image.length))) {
            return RESULT_LINK_LOST;
        }
        long sum = 0;
        int sent = 0;
        while (sent < image.length) {
            if (cancelled()) {
                return RESULT_CANCELLED;
            }
            // For example, a 45-byte image goes out as chunks of 19, 19 and 7 bytes.
            int n = Math.min(CHUNK, image.length - sent);
            byte[] packet = new byte[n + 1];
            packet[0] = (byte) 0xA1;
            System.arraycopy(image, sent, packet, 1, n);
            if (!write(packet)) {
                return RESULT_LINK_LOST;
            }
            for (int i = 1; i <= n; i++) {
                // Bytes are added unsigned, so a 0xFF byte adds 255; withInt sends only the low 32
                // bits of the sum.
                sum += packet[i] & 0xff;
            }
            sent += n;
            // The product is computed in long, because 100 * sent would overflow an int for images
            // over about 21 MB.
            callback.onProgress(sent, (int) (100L * sent / image.length));
        }
        if (!write(withInt(0xA2, sum))) {
            return RESULT_LINK_LOST;
        }
        long deadline = System.nanoTime() + REPLY_TIMEOUT_MS * 1000000L;
        // The checks run in order: cancel, then link loss, then timeout. A cancel wins even when
        // the link has already dropped.
        while (verdict < 0) {
            if (cancelled()) {
                return RESULT_CANCELLED;
            }
            if (linkLost) {
                return RESULT_LINK_LOST;
            }
            if (System.nanoTime() > deadline) {
                return RESULT_TIMEOUT;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return RESULT_CANCELLED;
            }
        }
        // Only status 0 counts as success; any other status byte is RESULT_REJECTED.
        return verdict == 0 ? RESULT_OK : RESULT_REJECTED;
    }
}
