/*
 * A plain holder written through setters: address and name come from the scan, fullName is set
 * apart from them, and status, type, describeContents and rssi are stored through setters only, as
 * address, name and fullName are the only fields with getters.
 */
package com.calvetro.obd.bean;

/**
 * One row of the scan list: a scanned device and the full name the device table gives it.
 */
public class BluetoothObject {
    private String address;
    private String name;
    /**
     * Null until setFullName is called; the scan row shows it in place of the raw name.
     */
    private String fullName;
    private int status;
    private int type;
    private int describeContents;
    private int rssi;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDescribeContents(int describeContents) {
        this.describeContents = describeContents;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
