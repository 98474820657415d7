package com.amazonaws.mobileconnectors.amazonmobileanalytics;

/** Stand-in for Amazon Mobile Analytics' start-up failure (not served; the service is retired). */
public class InitializationException extends Exception {
    public InitializationException(String message) {
        super(message);
    }
}
