package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/** Stand-in for Amazon Mobile Analytics' session client (not served): it only tracks the state. */
public class SessionClient {
    private boolean active;

    public synchronized void resumeSession() {
        active = true;
    }

    public synchronized void pauseSession() {
        active = false;
    }
}
