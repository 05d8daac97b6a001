/*
 * Holds two standard GATT UUIDs and a small table that gives their readable names.
 */
package com.ralrirex.app.car;

import java.util.HashMap;

/**
 * The standard GATT UUIDs BLEServiceTpad uses, with their names.
 */
class BleUuids {
    static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    private static final HashMap<String, String> names = new HashMap<String, String>();

    static {
        names.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        names.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
    }

    /**
     * Returns defaultName for any UUID missing from the table; the keys are lowercase, so an
     * uppercase form of the same UUID also misses.
     */
    static String lookup(String uuid, String defaultName) {
        String name = names.get(uuid);
        return name == null ? defaultName : name;
    }
}
