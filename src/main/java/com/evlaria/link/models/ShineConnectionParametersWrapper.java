/*
 * Supplies a process-wide ShineConnectionParameters, cached in a static field after the first
 * call. On first use it reads the JSON stored under KEY_CONNECTION_PARAM. If that is empty, it
 * adopts the default parameters and stores them as JSON, so later reads find them in storage.
 */
package com.evlaria.link.models;

import android.content.Context;

import com.google.gson.Gson;
import com.evlaria.ble.shine.ShineConnectionParameters;
import com.evlaria.link.utils.ConfigUtils;

public class ShineConnectionParametersWrapper {
    private static ShineConnectionParameters shineConnectionParameters;
    private static final ShineConnectionParameters defaultShineConnectionParameters =  new ShineConnectionParameters(15.0, 0, 720);

    private static ShineConnectionParameters fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, ShineConnectionParameters.class);
    }

    private static String toJson() {
        Gson gson = new Gson();
        return gson.toJson(shineConnectionParameters);
    }

    public static ShineConnectionParameters getShineConnectionParameters(Context context) {
        if (shineConnectionParameters != null) {
            return shineConnectionParameters;
        }

        String configuration = ConfigUtils.getString(context, ConfigUtils.KEY_CONNECTION_PARAM);

        if ("".equals(configuration)) {
            // The cache now refers to the same object as the default field, so any change made
            // through the returned object also changes the default.
            shineConnectionParameters = defaultShineConnectionParameters;

            // toJson serializes the cached field, so this call must come after the assignment
            // above.
            ConfigUtils.setString(context, ConfigUtils.KEY_CONNECTION_PARAM, toJson());
        } else {
            shineConnectionParameters = fromJson(configuration);
        }

        return shineConnectionParameters;
    }
}
