/*
 * An Event that also carries an integer count next to its timestamp.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.result.Event;

public class CountedEvent extends Event {

    public int mCount;

    public CountedEvent(long timestamp, int count) {
        super(timestamp);
        this.mCount = count;
    }
}
