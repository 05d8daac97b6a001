package com.ralrirex.app.car;

/**
 * Sends the value that a one-time command has just set on the write characteristic.
 */
class ReadyCheckRunnable implements Runnable {
    private final BLEServiceTpad service;

    ReadyCheckRunnable(BLEServiceTpad service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (service.bluetoothGatt != null && BLEServiceTpad.writeCharacteristic != null) {
            service.bluetoothGatt.writeCharacteristic(BLEServiceTpad.writeCharacteristic);
        }
    }
}
