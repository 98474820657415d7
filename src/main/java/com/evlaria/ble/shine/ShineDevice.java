package com.evlaria.ble.shine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A button: its Bluetooth device and its serial number. The profile connected to it and the HID
 * callback registered for it are kept per address, so a copy that came through a Parcel finds
 * them too.
 */
public class ShineDevice implements Parcelable {
    public interface ShineHIDConnectionCallback {
        void onHIDConnectionStateChanged(ShineDevice device, int state);
    }

    /**
     * Static and keyed by address, so every ShineDevice for an address shares these entries. That
     * includes copies from a Parcel or from ShineAdapter. Entries are only ever replaced, never
     * removed.
     */
    private static final Map<String, ShineProfile> profiles = new HashMap<>();
    private static final Map<String, ShineHIDConnectionCallback> hidCallbacks = new HashMap<>();

    private final BluetoothDevice device;
    private final String serialNumber;

    public ShineDevice(BluetoothDevice device, String serialNumber) {
        this.device = device;
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public ShineProfile getShineProfile() {
        synchronized (profiles) {
            return profiles.get(getAddress());
        }
    }

    /**
     * Starts a GATT connection; null when it cannot start.
     */
    public ShineProfile connectProfile(Context context, boolean autoConnect, ShineProfile.ConnectionCallback callback) {
        ShineProfile profile = new ShineProfile(this, callback);
        // A profile that cannot start is not stored, so getShineProfile still returns the earlier
        // one.
        if (!profile.connect(context, autoConnect, device)) {
            return null;
        }
        synchronized (profiles) {
            // Replaces any earlier profile for this address.
            profiles.put(getAddress(), profile);
        }
        return profile;
    }

    /**
     * A BluetoothProfile.STATE_* value, from the state of this device's profile.
     */
    public int getGattConnectionState() {
        ShineProfile profile = getShineProfile();
        if (profile == null || profile.getState() == ShineProfile.State.CLOSED) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        // CONNECTING covers both the GATT connection and the setup reads that come before
        // CONNECTED.
        return profile.getState() == ShineProfile.State.CONNECTED ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_CONNECTING;
    }

    public int getBondState() {
        return device.getBondState();
    }

    public boolean createBond() {
        return device.createBond();
    }

    public boolean removeBond() {
        try {
            // removeBond is hidden, hence reflection. Any reflective failure gives false.
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public boolean hidConnect() {
        return ShineAdapter.callHidHost("connect", device);
    }

    public boolean hidDisconnect() {
        return ShineAdapter.callHidHost("disconnect", device);
    }

    public void registerHIDConnectionCallback(ShineHIDConnectionCallback callback) {
        synchronized (hidCallbacks) {
            // One callback per address; registering again replaces the earlier one.
            hidCallbacks.put(getAddress(), callback);
        }
    }

    static void onHidConnectionStateChanged(BluetoothDevice device, int state) {
        ShineHIDConnectionCallback callback;
        synchronized (hidCallbacks) {
            callback = hidCallbacks.get(device.getAddress());
        }
        if (callback != null) {
            // Each call builds a new ShineDevice, so compare devices by address, not by identity.
            callback.onHIDConnectionStateChanged(new ShineDevice(device, ShineAdapter.serialOf(device)), state);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: the device first, then the serial.
        out.writeParcelable(device, flags);
        out.writeString(serialNumber);
    }

    public static final Creator<ShineDevice> CREATOR = new Creator<ShineDevice>() {
        @Override
        public ShineDevice createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            return new ShineDevice(device, in.readString());
        }

        @Override
        public ShineDevice[] newArray(int size) {
            return new ShineDevice[size];
        }
    };
}
