package com.evlaria.link.models;

import com.evlaria.ble.shine.ShineDevice;

/**
 * A device seen in a scan, with its signal and the time it was last seen (ms).
 */
public class ScannedDevice {
    private ShineDevice shineDevice;
    private int rssi;
    private long time;

    public ScannedDevice(ShineDevice shineDevice, int rssi) {
        this.shineDevice = shineDevice;
        this.rssi = rssi;
        // Wall-clock time of the sighting in ms; a later sighting of the same device can refresh
        // it through setTime, along with setRssi.
        this.time = System.currentTimeMillis();
    }

    public ShineDevice getShineDevice() {
        return shineDevice;
    }

    public void setShineDevice(ShineDevice shineDevice) {
        this.shineDevice = shineDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
