/*
 * Holds the address and name of one car from the scan, with plain getters and setters that check
 * nothing, so either value may be null.
 */
package com.ralrirex.app.car;

/**
 * A car found by the scan.
 */
public class DeviceBean {
    private String btAddrStr;
    private String deviceName;

    public String getBtAddrStr() {
        return btAddrStr;
    }

    public void setBtAddrStr(String btAddrStr) {
        this.btAddrStr = btAddrStr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
