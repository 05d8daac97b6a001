/*
 * Stand-in for the car, a device we don't have. It lives on Robolectric's Bluetooth shadows:
 * it advertises through the LE scanner, accepts the app's GATT connection, offers the service of
 * ../shared/car-protocol.md and answers each command from its own state. It reports its speed
 * while the joystick is off centre, the four status values while asked to, and takes a firmware
 * upload. Nothing it answers is canned: every reply comes from the state the commands change.
 */
package com.ralrirex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class Car {
    public static final String ADDRESS = "F0:AC:D7:00:00:01";
    static final UUID SERVICE = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long TICK_MS = 500;
    /** How long making the link takes. */
    static final long LINK_MS = 300;
    /** How long one write takes over the air, about a connection interval. */
    static final long WRITE_MS = 1;

    public final String address;
    public final String name;
    /** v0.v1.v2.v3; v0 151 (0x97) is one of SpeedActivity's new firmwares. */
    public final int[] version = {151, 1, 0, 5};
    /** The 4F reply: limit, sport, tail colour, bar, headlight, angle, driving position. */
    public final byte[] settings = {16, 127, 1, 127, 1, 127, 127};
    public int voltageType = 2;
    public boolean locked;
    public boolean buzzer;
    public boolean statusOn;
    public boolean gyroCalibrating;
    public float temperature = 31.5f;
    public float batteryVoltage = 41.2f;
    public float barVoltage = 3.3f;
    public float mileage = 12.5f;
    public float speed;
    public int joystickX = 127;
    public int joystickY = 127;
    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();
    /** The last firmware image whose size and sum checked out. */
    public byte[] firmware;
    /** Whether it answers at all; a test turns it off to see the app time out. */
    public boolean answering = true;

    private int charge = 85;
    private boolean powered = true;
    private boolean linked;
    private ByteArrayOutputStream upload;
    private long uploadSize;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Car() {
        this(ADDRESS, "Balance car");
    }

    public Car(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Makes the phone's LE scanner find it, with the record StartUpActivity looks for. */
    public void advertise(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] record = {
            2, 0x01, 0x06,
            6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 0x03,
        };
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        if (powered) {
            handler.postDelayed(this::link, LINK_MS);
        }
    }

    private void link() {
        if (gatt != null && !linked) {
            linked = true;
            shadowOf(gatt).notifyConnection(address);
        }
    }

    /** Drops the link, as a car switched off or out of range does. */
    public void off() {
        powered = false;
        if (linked) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    /** Powers up again; a connection the app is waiting for is made. */
    public void on() {
        powered = true;
        handler.postDelayed(this::link, LINK_MS);
    }

    public boolean isLinked() {
        return linked;
    }

    /** Reports a charge in percent (22). */
    public void setCharge(int percent) {
        charge = percent;
        send(0x22, charge);
    }

    /** Reports an error code (25). */
    public void error(int code) {
        send(0x25, code);
    }

    /** The last packet the app wrote that starts with type, or null. */
    public synchronized byte[] last(int type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((received.get(i)[0] & 0xff) == type) {
                return received.get(i);
            }
        }
        return null;
    }

    /** How many packets of this type the app wrote. */
    public synchronized int count(int type) {
        int n = 0;
        for (byte[] packet : received) {
            n += (packet[0] & 0xff) == type ? 1 : 0;
        }
        return n;
    }

    private synchronized void take(byte[] packet) {
        received.add(packet);
        if (!answering) {
            return;
        }
        int v = packet.length > 1 ? packet[1] : 0;
        switch (packet[0] & 0xff) {
            case 0x05:
                send(0x06, version[0], version[1], version[2], version[3]);
                break;
            case 0x4E:
                byte[] reply = new byte[8];
                reply[0] = 0x4F;
                System.arraycopy(settings, 0, reply, 1, settings.length);
                send(reply);
                break;
            case 0x43:
                settings[0] = (byte) v;
                send(0x44);
                break;
            case 0x45:
                settings[1] = (byte) v;
                send(0x46);
                break;
            case 0x4A:
                settings[2] = (byte) v;
                break;
            case 0x4C:
                settings[3] = (byte) v;
                send(0x4D);
                break;
            case 0x50:
                settings[4] = (byte) v;
                send(0x51);
                break;
            case 0x54:
                settings[5] = (byte) v;
                send(0x56);
                break;
            case 0x5A:
                settings[6] = (byte) v;
                send(0x5B);
                break;
            case 0x58:
                statusOn = v == 1;
                send(0x59);
                break;
            case 0x5C:
                buzzer = v == 1;
                send(0x5D);
                break;
            case 0x60:
                send(0x61, voltageType);
                break;
            case 0x4B:
                locked = v == 1;
                break;
            case 0x47:
                gyroCalibrating = true;
                break;
            case 0x48:
                gyroCalibrating = false;
                send(0x49);
                break;
            case 0x01:
                joystickY = packet[1] & 0xff;
                joystickX = packet[2] & 0xff;
                break;
            case 0xA0:
                upload = new ByteArrayOutputStream();
                uploadSize = le(packet);
                break;
            case 0xA1:
                if (upload != null) {
                    upload.write(packet, 1, packet.length - 1);
                }
                break;
            case 0xA2:
                byte[] image = upload == null ? new byte[0] : upload.toByteArray();
                long sum = 0;
                for (byte b : image) {
                    sum += b & 0xff;
                }
                boolean good = upload != null && image.length == uploadSize && (sum & 0xffffffffL) == le(packet);
                if (good) {
                    firmware = image;
                }
                upload = null;
                send(0xA3, good ? 0 : 1);
                break;
            default:
                break;
        }
    }

    private static long le(byte[] packet) {
        return ByteBuffer.wrap(packet, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
    }

    /** What it reports by itself each tick: speed and mileage while moving, status while asked. */
    private void tick() {
        if (!linked) {
            return;
        }
        float newSpeed = Math.abs(joystickY - 127) * (settings[0] & 0xff) / 127f;
        if (newSpeed != 0 || speed != 0) {
            speed = newSpeed;
            mileage += speed * TICK_MS / 3600000f;
            sendFloat(0x21, speed);
            sendFloat(0x24, mileage);
        }
        if (statusOn) {
            sendFloat(0x23, temperature);
            sendFloat(0x52, batteryVoltage);
            sendFloat(0x53, (joystickY - 127) / 10f);
            sendFloat(0x57, barVoltage);
        }
        handler.postDelayed(this::tick, TICK_MS);
    }

    private void sendFloat(int type, float value) {
        byte[] packet = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) type).putFloat(value).array();
        send(packet);
    }

    private void send(int... values) {
        byte[] packet = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            packet[i] = (byte) values[i];
        }
        send(packet);
    }

    /** Notifies on the main thread, as the phone's Bluetooth stack delivers a notification. */
    private void send(byte[] packet) {
        handler.post(() -> {
            if (linked) {
                notify.setValue(packet);
                app.onCharacteristicChanged(gatt, notify, Arrays.copyOf(packet, packet.length));
            }
        });
    }

    /** Sits between the phone's GATT and the app's callback, so the car sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
                handler.removeCallbacksAndMessages(null);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            // Notifications are on: the car tells its charge and mileage and starts its clock.
            send(0x22, charge);
            sendFloat(0x24, mileage);
            handler.postDelayed(Car.this::tick, TICK_MS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            try {
                Thread.sleep(WRITE_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            app.onCharacteristicWrite(g, characteristic, status);
            if (linked && value != null && value.length > 0) {
                take(Arrays.copyOf(value, value.length));
            }
        }
    }
}
