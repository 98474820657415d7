/*
 * Gathers device facts for display and diagnostics: a readable device name, an identifier from the
 * telephony service with a settings fallback, a support-style text block built from stored config
 * values and build properties, and a SIM presence check. A static set collects device labels
 * reported through addDetectedDevice, and getBuildInfo later appends them, so its output depends
 * on earlier calls in the same process. openSettingsInfoApp is also called by DialogUtils to send
 * the user to this app's system settings page.
 */
package com.evlaria.link.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evlaria.link.db.ConfigDataSource;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DeviceUtils {
    /**
     * Process-wide and unsynchronized; the HashSet drops duplicate labels and keeps no order, so
     * the list printed by getBuildInfo need not follow the order the devices were added.
     */
    private static Set<String> detectedDevices = new HashSet<>();

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it (case-sensitive). For
        // maker "acme", model "acme X1" gives "Acme X1", and model "X1" gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character; null or empty input gives "", and a first letter that
     * is already uppercase returns the string unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || 0 == s.length()) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String getDeviceImei(final Context context) {
        final TelephonyManager telephonyManager = ( TelephonyManager ) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        // The secure ANDROID_ID setting is used only when the telephony identifier is null; after
        // that, the literal values "null" or "unknown", in any letter case, are turned into "0".
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if(deviceId.toLowerCase().equals("null")||deviceId.toLowerCase().equals("unknown")){
            deviceId = "0";
        }

        return deviceId;
    }

    /**
     * Starts with three blank lines and a separator, then user_id and build details. The Email
     * line is added only when a non-empty email is stored; otherwise the two branches produce the
     * same lines. Each detected device is followed by ", ", so a non-empty set ends with a
     * trailing comma, e.g. "Detected devices: A, B, ".
     */
    public static String getBuildInfo(final Context context){
        ConfigDataSource configDataSource = new ConfigDataSource(context);
        String email = configDataSource.getConfigByKey("email");
        String fullInfo = "";
        if(email != null && !email.equals("")){
            fullInfo = "\n\n\n__________\nEmail: " + email +
                    "\nUserID:" +  configDataSource.getConfigByKey("user_id") +
                    "\nDevice name: " + Build.DEVICE +
                    "\nSystem name: Android OS" +
                    "\nSystem version: " + Build.VERSION.RELEASE +
                    "\nModel: " + Build.MODEL +
                    "\nApp code: android_evlaria_link" +
                    "\nLanguage code: " + Locale.getDefault().getLanguage() +  "_t" +
                    "\nServer type: Production" +
                    "\nVer. 1.10.0"+ AppUtil.getBuildVersion(context) +
                    "\n";
        } else {
            fullInfo = "\n\n\n__________\nUserID:" +  configDataSource.getConfigByKey("user_id") +
                    "\nDevice name: " + Build.DEVICE +
                    "\nSystem name: Android OS" +
                    "\nSystem version: " + Build.VERSION.RELEASE +
                    "\nModel: " + Build.MODEL +
                    "\nApp code: android_evlaria_link" +
                    "\nLanguage code: " + Locale.getDefault().getLanguage() +  "_t" +
                    "\nServer type: Production" +
                    "\nVer. 1.10.0"+ AppUtil.getBuildVersion(context) +
                    "\n";
        }

        fullInfo += "Detected devices: ";
        for (String device : detectedDevices) {
            fullInfo += device + ", ";
        }
        return fullInfo;
    }

    public static void addDetectedDevice(String device) {
        detectedDevices.add(device);
    }

    /**
     * Tries this app's own details screen through a "package:" URI. If no activity handles that,
     * it falls back to the general app list. FLAG_ACTIVITY_NEW_TASK lets it start from a
     * non-Activity context, such as a dialog's context.
     */
    public static void openSettingsInfoApp(Context context) {
        try {
            //Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);

        } catch ( ActivityNotFoundException e ) {
            //Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    public static boolean simStateReady(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        // Returns false only for an absent SIM; any other state, including locked or unknown,
        // counts as ready.
        return simState != TelephonyManager.SIM_STATE_ABSENT;
    }
}
