package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;

/**
 * Gives the one cached wrapper of each descriptor, made on first use.
 */
public class GattDescriptorFactory {
    /**
     * Entries are never removed, so each wrapper and its descriptor live as long as the cache.
     */
    private static HashMap<BluetoothGattDescriptor, GattDescriptorWrapper> wrapperCache = new HashMap<>();

    public static GattDescriptorWrapper wrap(BluetoothGattDescriptor descriptor) {
        // Lookup uses the descriptor's equals and hashCode, so one descriptor always gets the same
        // wrapper.
        GattDescriptorWrapper wrapper = wrapperCache.get(descriptor);
        if (wrapper == null) {
            wrapper = new GattDescriptorWrapper(descriptor);
            wrapperCache.put(descriptor, wrapper);
        }
        return wrapper;
    }
}
