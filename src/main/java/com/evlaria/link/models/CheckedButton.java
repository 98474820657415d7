/*
 * Holds what is known about one scanned button: its serial, last signal strength, mode, ownership
 * state, whether it can be linked and why not, and the underlying BLE device. The @Parcel
 * annotation and the no-argument constructor let CheckedButton$$Parcelable rebuild it. That class
 * looks up the private fields by their names, so those names must stay in step with its strings. A
 * button's identity is its serial alone.
 */
package com.evlaria.link.models;

import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.link.enums.ButtonLinkOwnership;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.DeviceOwnership;

import org.parceler.Parcel;

@Parcel
public class CheckedButton {
    /**
     * Public so the Parcelable wrapper can read and write it directly, as it also does with
     * mButtonLinkOwnership.
     */
    public ShineDevice shineDevice;
    private String serial;
    private int lastRssi;
    private ButtonType mode;
    private DeviceOwnership mDeviceOwnership;
    public ButtonLinkOwnership mButtonLinkOwnership;
    private String cantLinkReason;
    private int appId;
    private boolean linkable;
    private boolean mIsActivityTracker;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public String getCantLinkReason() {
        return cantLinkReason;
    }

    public void setCantLinkReason(String cantLinkReason) {
        this.cantLinkReason = cantLinkReason;
    }

    public boolean isLinkable() {
        return this.linkable;
    }

    public void setLinkable(boolean linkable) {
        this.linkable = linkable;
    }

    /**
     * Required for Parcel restoration, which creates an empty instance and then fills each field.
     */
    public CheckedButton() {
    }

    public CheckedButton(String serial) {
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }

    public void setOwnership(DeviceOwnership ownership) {
        mDeviceOwnership = ownership;
    }

    public DeviceOwnership getOwnership() {
        return mDeviceOwnership;
    }

    public void setLastRssi(int lastRssi) {
        this.lastRssi = lastRssi;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public ButtonLinkOwnership getButtonLinkOwnership() {
        return mButtonLinkOwnership;
    }

    public void setButtonLinkOwnership(ButtonLinkOwnership buttonLinkOwnership) {
        mButtonLinkOwnership = buttonLinkOwnership;
    }

    public ButtonType getMode() {
        return mode;
    }

    public void setMode(ButtonType mode) {
        this.mode = mode;
    }

    public void setIsActivityTracker(boolean mIsActivityTracker) {
        this.mIsActivityTracker = mIsActivityTracker;
    }

    public boolean isActivityTracker() {
        return mIsActivityTracker;
    }

    /**
     * Only the serial is compared, so two buttons with the same serial but a different RSSI or
     * mode are equal. Two null serials are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CheckedButton that = (CheckedButton) o;

        return (serial != null ? serial.equals(that.serial) : that.serial == null);

    }

    /**
     * Hashes the serial alone to agree with equals; a null serial hashes to 0.
     */
    @Override
    public int hashCode() {
        return (serial != null ? serial.hashCode() : 0);
    }
}
