package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Wraps one descriptor; GattDescriptorFactory makes one per descriptor, as
 * GattCharacteristicWrapper does for characteristics.
 */
public class GattDescriptorWrapper {
    private BluetoothGattDescriptor descriptor;

    /**
     * Package-private, so wrappers are created only within this package, as GattDescriptorFactory
     * does.
     */
    GattDescriptorWrapper(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
