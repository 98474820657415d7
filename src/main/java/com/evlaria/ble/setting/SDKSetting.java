package com.evlaria.ble.setting;

import android.content.Context;

import com.evlaria.ble.obfuscated.AppContext;

/**
 * Sets up the SDK with the application context and the user it works for.
 */
public class SDKSetting {
    private static final String SDK_VERSION = "1.0";
    private static final String BUILD_NUMBER = "1";
    /**
     * Null until setUp runs. A second setUp replaces both the user and the context.
     */
    private static String userId;

    /**
     * Call before any other SDK use; AppContext is empty until then.
     */
    public static void setUp(Context context, String userId) {
        AppContext.setApplicationContext(context);
        SDKSetting.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }
}
