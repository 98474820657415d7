package com.evlaria.link.enums;

/**
 * Linking status of a pedometer-type device, from the server field "result".
 */
public enum DeviceOwnership {
    /**
     * These are the server's "result" codes; read them through getValue, not the ordinal.
     */
    DeviceOwnershipAlreadyLinkedToCurrentAcc(0),
    DeviceOwnershipAlreadyLinkedToAnotherAcc(1),
    DeviceOwnershipNotLinked(2);

    private final int value;

    DeviceOwnership(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status with that value; an unknown value gives DeviceOwnershipNotLinked.
     */
    public static DeviceOwnership fromInt(int value) {
        for (DeviceOwnership ownership : values()) {
            if (ownership.value == value) {
                return ownership;
            }
        }
        // A code the app does not know reads as not linked.
        return DeviceOwnershipNotLinked;
    }
}
