package com.evlaria.link.utils;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.ShineConnectionParameters;

/**
 * The device settings as comma-separated text, in the form of Constant's defaults: connection
 * parameters "interval,latency,timeout" ("15,0,720"), configuration
 * "clock,goal,tripleTap,activityTagging,battery" ("0,2500,1,3,-1"). Null gives "null".
 */
public class ParseUtil {

    public static String buildConnectionParametersString(ShineConnectionParameters parameters) {
        if (parameters == null) {
            return "null";
        }
        // Only the interval goes through formatNumber; latency and timeout are joined as they are.
        // For example, 15.0, 0 and 720 give "15,0,720".
        return formatNumber(parameters.mConnectionInterval) + "," + parameters.mConnectionLatency + ","
                + parameters.mSupervisionTimeout;
    }

    public static String buildShineConfigurationString(ShineConfiguration configuration) {
        if (configuration == null) {
            return "null";
        }
        return configuration.mClockState + "," + configuration.mGoalValue + "," + configuration.mTripleTapState + ","
                + configuration.mActivityTaggingState + "," + configuration.mBatteryLevel;
    }

    /** 15.0 as "15", 7.5 as "7.5". */
    private static String formatNumber(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
