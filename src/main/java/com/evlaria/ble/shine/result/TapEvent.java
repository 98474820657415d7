package com.evlaria.ble.shine.result;

/**
 * A single tap; mType 0, 1 or 2 is the tap gesture the record gives.
 */
public class TapEvent extends Event {
    public int mType;

    /**
     * The type is stored unchecked; values outside 0 to 2 are kept.
     */
    public TapEvent(long timestamp, int type) {
        super(timestamp);
        this.mType = type;
    }
}
