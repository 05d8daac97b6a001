package com.ralrirex.app.car;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

public class GattUtils {
    private static final long WRITE_TIMEOUT_MS = 2000;

    public static RequestQueue createRequestQueue() {
        return new RequestQueue();
    }

    /**
     * Puts writes through one at a time: each returns once the car has acknowledged it.
     */
    public static class RequestQueue {
        /**
         * False when there is no link, the write is refused, or its completion does not come in
         * time.
         */
        public synchronized boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          byte[] value) {
            if (gatt == null || characteristic == null
                    || BLEServiceTpad.mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                return false;
            }
            // BleGattCallback.onCharacteristicWrite clears the flag when the write completes.
            BLEServiceTpad.writeBusy = true;
            characteristic.setValue(value);
            if (!gatt.writeCharacteristic(characteristic)) {
                BLEServiceTpad.writeBusy = false;
                return false;
            }
            long deadline = System.nanoTime() + WRITE_TIMEOUT_MS * 1000000L;
            while (BLEServiceTpad.writeBusy) {
                if (System.nanoTime() > deadline) {
                    BLEServiceTpad.writeBusy = false;
                    return false;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
