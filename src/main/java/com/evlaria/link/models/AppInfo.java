package com.evlaria.link.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app launch mapping: which app to open, by which gesture, on which button; stored as JSON
 * through toJson and fromJSONString.
 */
public class AppInfo {
    private static final String TAG = AppInfo.class.getSimpleName();

    /**
     * Name of application
     */
    private String mAppName;

    /**
     * Application package
     */
    private String mAppPackage;

    /**
     * Applied gesture to launch application
     */
    private int mGesture;

    /**
     * Serial of the button the gesture is input on.
     **/
    private String mButtonSerial;

    public AppInfo() {
    }

    /**
     * AppInfo constructor
     *
     * @param appName    Name of application
     * @param appPackage Application package
     */
    public AppInfo(String appName, String appPackage) {
        // Gesture defaults to 0 and the button serial to an empty string, so toJson writes both
        // keys.
        this(appName, appPackage, 0, "");
    }

    /**
     * AppInfo constructor
     *
     * @param appName    Name of application
     * @param appPackage Application package
     * @param gesture    Applied gesture to launch application
     * @param serial     Serial of the button
     */
    public AppInfo(String appName, String appPackage, int gesture, String serial) {
        this.mAppName = appName;
        this.mAppPackage = appPackage;
        this.mGesture = gesture;
        this.mButtonSerial = serial;
    }


    /**
     * Gets name of application
     *
     * @return Name of application
     */
    public String getAppName() {
        return mAppName;
    }


    /**
     * Sets name of application
     *
     * @param appName Name of application
     */
    public void setAppName(String appName) {
        this.mAppName = appName;
    }


    /**
     * Gets application package
     *
     * @return Application package
     */
    public String getAppPackage() {
        return mAppPackage;
    }


    /**
     * Sets application package
     *
     * @param appPackage Application package name
     */
    public void setAppPackage(String appPackage) {
        this.mAppPackage = appPackage;
    }


    /**
     * Gets applied gesture
     *
     * @return Applied gesture
     */
    public int getGesture() {
        return mGesture;
    }


    /**
     * Sets applied gesture
     *
     * @param gesture Applied gesture
     */
    public void setGesture(int gesture) {
        this.mGesture = gesture;
    }


    public String getButtonSerial() {
        return mButtonSerial;
    }


    public void setButtonSerial(String buttonSerial) {
        this.mButtonSerial = buttonSerial;
    }


    /**
     * Converts AppInfo to JSON Object
     *
     * @return {JSONObject}
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        // Keys here must match those read in fromJSONString; a null field is left out, since
        // JSONObject.put with a null value removes the key.
        JSONObject obj = new JSONObject();
        obj.put("app_name", mAppName);
        obj.put("app_package", mAppPackage);
        obj.put("gesture", mGesture);
        obj.put("serialNumber", mButtonSerial);
        return obj;
    }


    /**
     * Converts app info to JSON format string
     *
     * @return AppInfo in JSON format string
     */
    public String toJSONString() {
        // On a JSONException the result is an empty string, not null, so callers cannot tell a
        // failure from a blank result by a null check.
        String retVal = "";
        try {
            JSONObject obj = this.toJson();
            retVal = obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Exception when app is trying to convert AppInfo data to JSON Object");
        }

        return retVal;
    }


    /**
     * Converts input JSON format string to AppInfo object
     *
     * @param jsonString Input string
     * @return If input json string is correct, returns AppInfo object, otherwise returns null
     */
    public static AppInfo fromJSONString(String jsonString) {
        // A key that is absent leaves its field at the no-argument default: null strings and
        // gesture 0.
        AppInfo info = new AppInfo();
        try {
            // Malformed text, or a key holding a value of the wrong type, throws JSONException and
            // the whole result becomes null rather than a partly filled object.
            JSONObject obj = new JSONObject(jsonString);
            if (obj.has("app_name")) {
                info.setAppName(obj.getString("app_name"));
            }

            if (obj.has("app_package")) {
                info.setAppPackage(obj.getString("app_package"));
            }

            if (obj.has("gesture")) {
                // getInt also accepts a number given as a string, such as "3"; text that is not a
                // number throws.
                info.setGesture(obj.getInt("gesture"));
            }

            if (obj.has("serialNumber")) {
                info.setButtonSerial(obj.getString("serialNumber"));
            }

        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse json string to AppInfo Object");
            info = null;
        }

        return info;
    }

}
