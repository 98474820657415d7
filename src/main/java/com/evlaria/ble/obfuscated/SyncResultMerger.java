package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SyncResult;

import java.util.ArrayList;
import java.util.List;

public class SyncResultMerger {

    /**
     * Records timestamped at or before this value are treated as having an unset device clock.
     */
    private static final int CUTOFF_TIMESTAMP = 1369008000;

    static class PendingSync {
        public PendingSync(long start, long end, SyncResult result) {
            this.start = start;
            this.end = end;
            this.result = result;
        }

        long start, end;
        SyncResult result;
    }

    private boolean initialized = false;
    private ArrayList<PendingSync> pendingSyncs = new ArrayList<PendingSync>();

    public static boolean isBeforeCutoff(long timestamp) {
        return timestamp <= CUTOFF_TIMESTAMP;
    }

    /**
     * Once one early record is seen, every later result is queued too. Returns null unless update
     * is true, in which case all queued results are merged and the queue is cleared.
     */
    public SyncResult addSyncResult(SyncResult result, long recordTimestamp, boolean update) {
        // results pass through unchanged until a record at or before the cutoff has been seen
        if (!initialized && !isBeforeCutoff(recordTimestamp)) {
            return result;
        }

        initialized = true;

        long lastTimestamp = recordTimestamp;
        List<Activity> list = result.mActivities;
        if (list != null && list.size() > 0) {
            lastTimestamp = list.get(list.size() - 1).mEndTimestamp;
        }

        PendingSync p = new PendingSync(recordTimestamp, lastTimestamp, result);
        pendingSyncs.add(p);

        if (update == true) {
            return mergePendingResults();
        }

        return null;
    }

    /**
     * Walks from newest to oldest, anchoring the newest record's end to the current time and
     * shifting each older record to end where the next one starts.
     */
    private SyncResult mergePendingResults() {
        long syncTimeOffset = System.currentTimeMillis() / 1000L;
        long startOfPreviousRecord = -1;
        ArrayList<SyncResult> results = new ArrayList<SyncResult>();

        for (int i = pendingSyncs.size() - 1; i >= 0; i--) {
            PendingSync pending = pendingSyncs.get(i);
            SyncResult currentResult = pending.result;
            long currentStart = pending.start;
            long currentEnd = pending.end;

            long offset;
            // If this record starts before the next one, its offset is taken from that record's
            // start; otherwise its own end is pinned to the running time.
            if (currentStart < startOfPreviousRecord && startOfPreviousRecord != -1) {
                // We know the offset of the record that came after this.
                offset = syncTimeOffset - startOfPreviousRecord;
            } else {
                offset = syncTimeOffset - currentEnd;
            }

            // The running time becomes this record's corrected start, which the next older record
            // is placed against.
            syncTimeOffset = currentStart + offset;
            currentResult.correctSyncDataTimestamp(offset);

            results.add(0, currentResult);

            startOfPreviousRecord = currentStart;
        }

        pendingSyncs.clear();
        return SyncResult.mergeSyncData(results);
    }

}
