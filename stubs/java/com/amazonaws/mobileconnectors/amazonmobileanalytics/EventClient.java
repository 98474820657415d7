package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Amazon Mobile Analytics' event client (not served): recorded events wait in a
 * queue, and submitting empties it without sending anything.
 */
public class EventClient {
    private final List<AnalyticsEvent> pending = new ArrayList<>();

    public AnalyticsEvent createEvent(String eventType) {
        return new AnalyticsEvent(eventType);
    }

    public synchronized void recordEvent(AnalyticsEvent event) {
        pending.add(event);
    }

    public synchronized void submitEvents() {
        pending.clear();
    }
}
