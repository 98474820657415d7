/*
 * Provides static access to the app's main preferences file, with the keys it uses for tokens,
 * user data and tutorial flags. Each read returns "" for a missing value, and each write or remove
 * commits with apply(). Saving under the "email" key also reports the value to Crashlytics as the
 * user email. clearUserData clears the token and tutorial keys on a background thread.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class ConfigUtils {
    private static final String TAG = ConfigUtils.class.getSimpleName();

    public static final String PREFERENCE_NAME = "com.evlaria.link";

    public static final String KEY_TOKEN = "token";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_CONFIGURATION = "configuration";
    public static final String KEY_CONNECTION_PARAM = "connection_param";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_YO_TOKEN = "yo_token";
    public static final String KEY_HARMONY_TOKEN = "harmony_token";
    public static final String KEY_YO_TUTORIAL_START = "yo_tutorial_start";
    public static final String KEY_IF_TUTORIAL_START = "if_tutorial_start";

    public static final String VALUE_CARD = "true";

    /**
     * Get config
     *
     * @param context
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(Context context) {
        // Callers of the helpers below need not open the file themselves.
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Get Value
     *
     * @param context
     * @param key
     * @return String
     */
    public static String getString(Context context, String key) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            Log.d(TAG, "getString: " + key);
            // Returns "" for a key that was never set.
            return sharedpreferences.getString(key, "");
        } else {
            Log.d(TAG, "getString: " + key);
            return "";
        }
    }

    /**
     * Set Value
     *
     * @param context
     * @param key
     * @param value
     */
    public static void setString(Context context, String key, String value) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            Log.d(TAG, "setString: " + key);

            // The literal matches KEY_EMAIL. The email is passed to Crashlytics before it is
            // stored locally.
            if (key.equals("email")) {
                Crashlytics.getInstance().core.setUserEmail(value);
            }

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, value);
            // apply() writes asynchronously, so the value may not be on disk yet when this
            // returns.
            editor.apply();
        } else {
            Log.d(TAG, "setString: " + key);
        }
    }

    /**
     * Remove Value
     *
     * @param context
     * @param key
     */
    public static void removeString(Context context, String key) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            Log.d(TAG, "removeString: " + key);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * Runs on a new thread and returns at once, so the keys may still be present just after the
     * call. Email, user id, token, configuration and connection keys are not removed.
     */
    public static void clearUserData(final Context context) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                removeString(context, KEY_YO_TOKEN);
                removeString(context, KEY_HARMONY_TOKEN);

                removeString(context, KEY_YO_TUTORIAL_START);
                removeString(context, KEY_IF_TUTORIAL_START);
                removeString(context, "preso_custom_tutorial");
                removeString(context, "tutorial_edit");
                removeString(context, "tutorial_light_up");
                removeString(context, "tutorial_where_my_device");
            }
        };
        thread.start();
    }
}
