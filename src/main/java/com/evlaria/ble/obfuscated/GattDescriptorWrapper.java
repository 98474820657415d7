package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;

/**
 * One cached wrapper per descriptor, made by wrap, as GattCharacteristicWrapper does for
 * characteristics.
 */
public class GattDescriptorWrapper {
    private static HashMap<BluetoothGattDescriptor, GattDescriptorWrapper> wrapperCache = new HashMap<>();
    private BluetoothGattDescriptor descriptor;

    public static GattDescriptorWrapper wrap(BluetoothGattDescriptor descriptor) {
        GattDescriptorWrapper wrapper = wrapperCache.get(descriptor);
        if (wrapper == null) {
            wrapper = new GattDescriptorWrapper(descriptor);
            wrapperCache.put(descriptor, wrapper);
        }
        return wrapper;
    }

    private GattDescriptorWrapper(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public BluetoothGattDescriptor getNativeDescriptor() {
        return descriptor;
    }
}
