package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Flurry's analytics agent (not served; the service is gone). It keeps the calls the
 * app makes and sends nothing anywhere: events only go to the log, and only when logging is on.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * The key is ignored here, while Flurry's init registers the key to report under.
     */
    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    public static void logEvent(String eventId, boolean timed) {
        log("event " + eventId + (timed ? " (timed)" : ""));
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
        log("session start, open: " + openSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        log("session end, open: " + openSessions);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }
}
