package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for an Amazon Mobile Analytics event (not served): a type with its attributes. */
public class AnalyticsEvent {
    private final String eventType;
    private final Map<String, String> attributes = new HashMap<>();

    AnalyticsEvent(String eventType) {
        this.eventType = eventType;
    }

    public AnalyticsEvent withAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }
}
