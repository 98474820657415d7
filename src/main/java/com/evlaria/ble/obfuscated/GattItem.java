package com.evlaria.ble.obfuscated;

public interface GattItem {
    /**
     * Typed as Object, so callers cast it to the platform type they expect.
     */
    Object getNativeCharacteristic();

    GattDescriptorWrapper findDescriptor(String uuid);

    String getUuidString();

    boolean setValue(byte[] value);

    byte[] getValue();

    String getStringValue(int offset);
}
