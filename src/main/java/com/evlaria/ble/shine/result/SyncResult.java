package com.evlaria.ble.shine.result;

import com.evlaria.ble.obfuscated.SwimSessionTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * What one sync page (or a merge of pages) holds.
 */
public class SyncResult {
    public List<Activity> mActivities = new ArrayList<>();
    public List<TapEventSummary> mTapEventSummarys = new ArrayList<>();
    public List<SessionEvent> mSessionEvents = new ArrayList<>();
    public List<SwimSessionTracker.SwimSession> mSwimSessions = new ArrayList<>();

    /**
     * Shifts every timestamp by offsetSeconds.
     */
    public void correctSyncDataTimestamp(long offsetSeconds) {
        // Shifts the objects in place. A merged result shares these objects with its pages, so
        // correcting both moves each timestamp twice.
        for (Activity a : mActivities) {
            a.mStartTimestamp += offsetSeconds;
            a.mEndTimestamp += offsetSeconds;
        }
        for (Event e : mTapEventSummarys) {
            e.mTimestamp += offsetSeconds;
        }
        for (Event e : mSessionEvents) {
            e.mTimestamp += offsetSeconds;
        }
        for (SwimSessionTracker.SwimSession s : mSwimSessions) {
            s.mStartTimestamp += offsetSeconds;
            s.mEndTimestamp += offsetSeconds;
        }
    }

    /**
     * Joins the results, oldest first, into one.
     */
    public static SyncResult mergeSyncData(List<SyncResult> results) {
        // Adds the lists of each result in list order and does no sorting. An empty list gives an
        // empty result.
        SyncResult merged = new SyncResult();
        for (SyncResult r : results) {
            // Copies references only, so later changes to an element show in both results.
            merged.mActivities.addAll(r.mActivities);
            merged.mTapEventSummarys.addAll(r.mTapEventSummarys);
            merged.mSessionEvents.addAll(r.mSessionEvents);
            merged.mSwimSessions.addAll(r.mSwimSessions);
        }
        return merged;
    }
}
