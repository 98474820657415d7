/*
 * Returns private SharedPreferences by name through the shared application context, so callers
 * need no Context of their own.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static SharedPreferences getPreferences(String name) {
        Context appContext = AppContext.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        // Returns null when no application context is set.
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
