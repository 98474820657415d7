package com.evlaria.ble.shine;

/**
 * BLE connection parameters: interval in ms (1.25 ms steps on air), slave latency and supervision
 * timeout in ms (10 ms steps on air).
 */
public class ShineConnectionParameters {
    /**
     * A double, since 1.25 ms steps give fractions: 6 steps are 7.5 ms.
     */
    public double mConnectionInterval;
    public int mConnectionLatency;
    public int mSupervisionTimeout;

    public ShineConnectionParameters(double connectionInterval, int connectionLatency, int supervisionTimeout) {
        this.mConnectionInterval = connectionInterval;
        this.mConnectionLatency = connectionLatency;
        this.mSupervisionTimeout = supervisionTimeout;
    }
}
