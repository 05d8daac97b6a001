/*
 * Repeatedly writes BLEServiceTpad.sendPacket, 300 ms apart, until sendStep reaches MAX_STEPS or
 * the handler's callbacks are removed.
 */
package com.ralrirex.app.car;

/**
 * Writes BLEServiceTpad.sendPacket again and again, until removeCallbacks stops it or the steps
 * run out.
 */
class SendRunnable implements Runnable {
    static final int MAX_STEPS = 10;
    static final long INTERVAL_MS = 300;

    @Override
    public void run() {
        // sendStep counts how many sends have run. From 0 there are ten writes; from 6 there are
        // four.
        if (BLEServiceTpad.sendStep >= MAX_STEPS) {
            return;
        }
        BLEServiceTpad.sendStep++;
        if (BLEServiceTpad.writeCharacteristic != null && BLEServiceTpad.activeGatt != null) {
            BLEServiceTpad.writeCharacteristic.setValue(BLEServiceTpad.sendPacket);
            BLEServiceTpad.activeGatt.writeCharacteristic(BLEServiceTpad.writeCharacteristic);
        }
        // The run is reposted even when the write was skipped for lack of a link, so those skipped
        // runs still use up steps.
        BLEServiceTpad.sendHandler.postDelayed(this, INTERVAL_MS);
    }
}
