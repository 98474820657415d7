package com.evlaria.ble.shine;

/**
 * Mutable holder with public fields; neither value is checked when set.
 */
public class ShineStreamingConfiguration {
    public short mNumberOfMappedEventPackets;
    public int mConnectionHeartbeatInterval;
}
