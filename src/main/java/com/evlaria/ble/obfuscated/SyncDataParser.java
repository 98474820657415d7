package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SessionEvent;
import com.evlaria.ble.shine.result.TapEvent;
import com.evlaria.ble.shine.result.TapEventSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the activity file parsers: parse fills the lists.
 */
public abstract class SyncDataParser {
    /**
     * The lists start empty and nothing here clears them. A parser used on a second file appends
     * to what the first one filled.
     */
    public List<Activity> mActivities = new ArrayList<>();
    public List<TapEventSummary> mTapEventSummarys = new ArrayList<>();
    public List<SessionEvent> mSessionEvents = new ArrayList<>();
    public List<TapEvent> tapEvents = new ArrayList<>();
    public List<CountedEvent> countedEvents = new ArrayList<>();
    /**
     * StateEntry and DetailSample items, in file order.
     */
    public List<Object> detailSamples = new ArrayList<>();

    /**
     * Returns whether the data was parsed. Subclasses fill the public lists.
     */
    public abstract boolean parse(byte[] data, int format, long epoch);
}
