package com.amazonaws.mobileconnectors.amazonmobileanalytics;

import android.content.Context;

/**
 * Stand-in for Amazon Mobile Analytics (not served; the service is retired). One manager per app
 * with its session and event clients; nothing is sent anywhere.
 */
public class MobileAnalyticsManager {
    private static MobileAnalyticsManager instance;
    private final SessionClient sessionClient = new SessionClient();
    private final EventClient eventClient = new EventClient();

    private MobileAnalyticsManager() {
    }

    /**
     * Ignores appId and identityPoolId, which the real manager uses for setup.
     */
    public static synchronized MobileAnalyticsManager getOrCreateInstance(
            Context context, String appId, String identityPoolId) throws InitializationException {
        if (context == null) {
            throw new InitializationException("a context is required");
        }
        if (instance == null) {
            instance = new MobileAnalyticsManager();
        }
        return instance;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}
