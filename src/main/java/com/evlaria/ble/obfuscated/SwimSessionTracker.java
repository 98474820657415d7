package com.evlaria.ble.obfuscated;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds swim sessions from the state entries of the pages of one sync: START opens a session,
 * LAP counts a lap, END closes it. A session still open when the sync ends keeps the activity
 * files on the device, so the next sync reads it whole.
 */
public class SwimSessionTracker {
    private SwimSession open;

    public static class SwimSession {
        public long mStartTimestamp;
        public long mEndTimestamp;
        public int mLapCount;
    }

    /**
     * True only when no session is left open. A session cut by the end of a page or sync keeps the
     * files on the device.
     */
    public boolean shouldEraseActivityFiles() {
        return open == null;
    }

    /**
     * Returns the sessions closed in this page; an open one carries over to the next page.
     */
    public List<SwimSession> buildSwimSessions(List<Object> events, double dayTimestamp, boolean isEndOfSync) {
        List<SwimSession> sessions = new ArrayList<>();
        for (Object event : events) {
            // DetailSample and any other items are skipped.
            if (!(event instanceof StateEntry)) {
                continue;
            }
            StateEntry entry = (StateEntry) event;
            // A second START before END drops the open session and starts a new one. LAP and END
            // with no open session are ignored.
            if (entry.type == StateEntry.StateType.START) {
                open = new SwimSession();
                // The cast drops the tenths: 12.7 becomes 12.
                open.mStartTimestamp = (long) entry.timestamp;
            } else if (open != null && entry.type == StateEntry.StateType.LAP) {
                open.mLapCount++;
            } else if (open != null && entry.type == StateEntry.StateType.END) {
                open.mEndTimestamp = (long) entry.timestamp;
                sessions.add(open);
                open = null;
            }
        }
        return sessions;
    }
}
