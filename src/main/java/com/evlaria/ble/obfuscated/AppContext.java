package com.evlaria.ble.obfuscated;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The application context the SDK was set up with (null before SDKSetting.setUp), and a handler on
 * the main looper.
 */
public class AppContext {
    private static Context applicationContext;
    private static Handler handler;

    public static void setApplicationContext(Context context) {
        // The application context is kept rather than the one passed in, so an activity given here
        // is not held.
        applicationContext = context == null ? null : context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Synchronized so that concurrent first calls create only one handler; it always posts to the
     * main thread.
     */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
