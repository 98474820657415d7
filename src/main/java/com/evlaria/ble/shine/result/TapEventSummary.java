package com.evlaria.ble.shine.result;

/**
 * The number of taps of one type counted since the timestamp.
 */
public class TapEventSummary extends Event {
    public int mType;
    public int mCount;

    /**
     * Stores the type and count exactly as given, with no range check.
     */
    public TapEventSummary(long timestamp, int type, int count) {
        super(timestamp);
        this.mType = type;
        this.mCount = count;
    }
}
