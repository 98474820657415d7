package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics' core (not served; the service is gone). It keeps the user's email and
 * the keys that would tag a crash report, on this device only.
 */
public class CrashlyticsCore {
    private final Map<String, String> keys = new HashMap<>();
    private String userEmail;

    public synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
