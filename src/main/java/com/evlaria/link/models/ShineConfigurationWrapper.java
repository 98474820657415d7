/*
 * Supplies a process-wide ShineConfiguration, cached in a static field after the first call. The
 * first call reads the stored JSON under the "configuration" key. An empty string there yields a
 * new object with preset values; otherwise Gson rebuilds the stored object. Later calls return the
 * cached object without reading storage again.
 */
package com.evlaria.link.models;

import android.content.Context;

import com.google.gson.Gson;
import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.link.utils.ConfigUtils;

public class ShineConfigurationWrapper {
    private static ShineConfiguration shineConfiguration;

    public static ShineConfiguration getShineConfiguration(Context context) {
        if (shineConfiguration != null) {
            return shineConfiguration;
        }

        String configuration = ConfigUtils.getString(context, "configuration");

        if ("".equals(configuration)) {
            // nothing stored yet: start from default settings
            shineConfiguration = new ShineConfiguration();
            // These preset values are kept only in memory, and nothing here writes them back to
            // storage.
            shineConfiguration.mClockState = 1;
            shineConfiguration.mGoalValue = 2500L;
            shineConfiguration.mTripleTapState = 3;
            shineConfiguration.mActivityTaggingState = -1;
        } else {
            shineConfiguration = fromJson(configuration);
        }

        return shineConfiguration;
    }

    private static ShineConfiguration fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShineConfiguration.class);
    }

    private static String toJson() {
        Gson gson = new Gson();
        return gson.toJson(shineConfiguration);
    }

}
