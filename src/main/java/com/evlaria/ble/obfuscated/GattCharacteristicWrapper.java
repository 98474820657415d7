/*
 * Adapts an Android BluetoothGattCharacteristic to the GattItem interface by forwarding UUID,
 * value and descriptor calls to the wrapped object. Instances are made only through wrap, which
 * keeps one wrapper per characteristic in a static map. Asking again for the same characteristic
 * therefore returns the same wrapper. Descriptors that are found are wrapped through
 * GattDescriptorFactory.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;
import java.util.UUID;

@TargetApi(18)
public class GattCharacteristicWrapper implements GattItem {

    /**
     * Keyed by the characteristic itself, so a hit depends on BluetoothGattCharacteristic's own
     * equals and hashCode.
     */
    private static HashMap<BluetoothGattCharacteristic, GattCharacteristicWrapper> wrapperCache = new HashMap<>();
    private BluetoothGattCharacteristic characteristic;

    // Returns the cached wrapper for the characteristic, creating it on first use.
    public static GattCharacteristicWrapper wrap(BluetoothGattCharacteristic characteristic) {
        GattCharacteristicWrapper characteristicWrapper = wrapperCache.get(characteristic);
        if (characteristicWrapper != null) {
            return characteristicWrapper;
        }
        characteristicWrapper = new GattCharacteristicWrapper(characteristic);
        wrapperCache.put(characteristic, characteristicWrapper);
        return characteristicWrapper;
    }

    private GattCharacteristicWrapper(BluetoothGattCharacteristic c) {
        this.characteristic = c;
    }

    @Override
    public Object getNativeCharacteristic() {
        return this.characteristic;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to a wrapper of the same class whose wrapped characteristics are equal.
        if (getClass().equals(other.getClass())) {
            return this.characteristic.equals(((GattCharacteristicWrapper) other).characteristic);
        }
        return false;
    }

    @Override
    public GattDescriptorWrapper findDescriptor(String uuid) {
        // A malformed uuid string makes UUID.fromString throw IllegalArgumentException. A
        // well-formed UUID with no matching descriptor returns null.
        BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(UUID.fromString(uuid));
        if (descriptor == null) {
            return null;
        }
        return GattDescriptorFactory.wrap(descriptor);
    }

    @Override
    public String getUuidString() {
        return this.characteristic.getUuid().toString();
    }

    @Override
    public boolean setValue(byte[] value) {
        // This stores the bytes on the local characteristic object only; sending them to the
        // device takes a separate GATT write.
        return this.characteristic.setValue(value);
    }

    @Override
    public byte[] getValue() {
        return this.characteristic.getValue();
    }

    @Override
    public String getStringValue(int offset) {
        return this.characteristic.getStringValue(offset);
    }
}
