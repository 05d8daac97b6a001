/*
 * Turns connection, discovery, notification and write events into BLEServiceTpad's static state
 * and its broadcasts. A connect records the state, saves remote_addr under btAddrKey, announces
 * ACTION_GATT_CONNECTED and starts service discovery. A successful discovery hands over to
 * service.discoverServices(), and the descriptor write that follows marks the link ready. A
 * disconnect clears both the state and mBleReady. Notifications go out as ACTION_DATA_AVAILABLE,
 * and each finished characteristic write clears writeBusy, which GattUtils.RequestQueue polls.
 */
package com.ralrirex.app.car;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * Turns the GATT events of BLEServiceTpad's connection into its state and broadcasts.
 */
class BleGattCallback extends BluetoothGattCallback {
    private final BLEServiceTpad service;

    BleGattCallback(BLEServiceTpad service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(BLEServiceTpad.logTag, "onConnectionStateChange status: " + status + " newState: " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The state is set before the broadcast, so receivers that read mConnectionState
            // already see the link as up.
            BLEServiceTpad.mConnectionState = BluetoothProfile.STATE_CONNECTED;
            // The car connected last is the one StartUpActivity opens at once next time.
            BLEServiceTpad.saveRawString(BLEServiceTpad.btAddrKey, BLEServiceTpad.remote_addr);
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            // Discovery starts only once the link is up; its result comes back in
            // onServicesDiscovered.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            BLEServiceTpad.mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            BLEServiceTpad.mBleReady = false;
            service.broadcastAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery leads to nothing further, so mBleReady stays false.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.discoverServices();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BLEServiceTpad.broadcastUpdate(service, "com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status is not checked, so a write that failed at the car still ends RequestQueue's
        // wait.
        BLEServiceTpad.writeBusy = false;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The CCCD write is the last step of enabling notifications.
        BLEServiceTpad.mBleReady = true;
    }
}
