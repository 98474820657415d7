package com.evlaria.link.models;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;

/**
 * Firmware update progress of one device (a button's serial or a bulb's MAC address), in percent.
 */
@Parcel
public class OtaEvent {
    private String serial;
    private float process;

    /**
     * The Parcelable wrapper rebuilds instances through this constructor, passing serial then
     * process.
     */
    @ParcelConstructor
    public OtaEvent(String serial, float process) {
        this.serial = serial;
        this.process = process;
    }

    public String getSerial() {
        return serial;
    }

    public float getProcess() {
        return process;
    }
}
