/*
 * Decides whether a device's firmware supports a feature by comparing its version with a minimum
 * that depends on the model string. Each public check calls getFirmwareNumber to cut the dotted
 * version out of the full firmware string, splits both versions on dots and passes the parts to
 * compareTwoFwVersionNumber. One instance is shared through the synchronized getInstance, which
 * ignores the context passed once the instance exists. The checks keep no state between calls, so
 * they can run in any order.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.util.Log;

public class FirmwareUtils{
    private static final String TAG = ActivityTrackerUtils.class.getSimpleName();
    private static FirmwareUtils instance;

    private Context context;

    private FirmwareUtils(Context context)
    {
        context.getApplicationContext();
    }

    public static synchronized FirmwareUtils getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FirmwareUtils(context);
        }

        return instance;
    }

    public boolean isFirmwareSupportBoltControl(String model, String fwVersion){

        Log.d(TAG, "----Inside isFirmwareSupportBoltControl with model is " + model + " fwVersion is " + fwVersion);

        boolean result = false;
        String currentFwNumber = "";
        String requiredFwNumber = "";
        // A null model or version skips parsing and returns false.
        if (model != null && fwVersion != null) {
            //extract the version part that follows the model prefix, e.g. "0.0.33" from "...0.0.33r7217"
            currentFwNumber = getFirmwareNumber(model, fwVersion);

            // The model prefix picks the minimum version; models matching none of the listed
            // prefixes, including those starting with "SC", need 2.2.6.
            if (model.startsWith("S2")) {
                requiredFwNumber = "1.1.10";
            } else if (model.startsWith("C1.1.0")){
                requiredFwNumber = "1.0.29";
            } else if (model.startsWith("B0.0.0")){
                requiredFwNumber = "0.0.26";
            } else {
                requiredFwNumber = "2.2.6";
            }

            Log.d(TAG, "----Inside isFirmwareSupportBoltControl compare " + currentFwNumber + " with " + requiredFwNumber);

            // The dot is escaped because split takes a regex; an empty version splits into one
            // empty part, which later fails parseInt and makes the check false.
            String [] arrayCurrentFw = currentFwNumber.split("\\.");
            String [] arrayRequiredFw = requiredFwNumber.split("\\.");

            result = compareTwoFwVersionNumber(arrayCurrentFw, arrayRequiredFw);
        } else {
            Log.d(TAG, "Error when checking fw version, model is " + model + " fwVersion is " + fwVersion);
            return result;
        }

        return result;

    }

    /**
     * return true if flick enable
     * @param fwVersion
     * @return: true/false
     */
    public boolean isWristFlickEnable(String model, String fwVersion){
        // Only a null fwVersion is guarded here, and the minimum is 2.2.9 for every model.
        if(fwVersion == null){
            Log.d(TAG, "Error when checking fw version, model is " + model + " fwVersion is " + fwVersion);
            return false;
        }
        String currentFwNumber = getFirmwareNumber(model, fwVersion);
        String requireFwNumber =  "2.2.9";

        String [] arrayCurrentFw = currentFwNumber.split("\\.");
        String [] arrayRequiredFw = requireFwNumber.split("\\.");

        return compareTwoFwVersionNumber(arrayCurrentFw, arrayRequiredFw);
    }

    /**
     * return true if the firmware supports activity tagging
     * @param fwVersion
     * @return: true/false
     */
    public boolean isFirmwareSupportActivityTagging(String model, String fwVersion){
        if(fwVersion == null){
            Log.d(TAG, "Error when checking fw version, model is " + model + " fwVersion is " + fwVersion);
            return false;
        }
        Log.d(TAG, "isFirmwareSupportActivityTagging() called with: model = [" + model + "], fwVersion = [" + fwVersion + "]");

        String currentFwNumber = getFirmwareNumber(model, fwVersion);
        String requiredFwNumber = "0.0.40";
        // S2 models need 1.1.14; every other model needs 0.0.40.
        if(model.startsWith("S2")){
            requiredFwNumber = "1.1.14";
        }

        String [] arrayCurrentFw = currentFwNumber.split("\\.");
        String [] arrayRequiredFw = requiredFwNumber.split("\\.");

        return compareTwoFwVersionNumber(arrayCurrentFw, arrayRequiredFw);
    }

    /**
     *
     * @param fw1
     * @param fw2
     * @return true if fw1 is higher than or equal to fw2
     */
    private boolean compareTwoFwVersionNumber(String [] fw1, String [] fw2){
        // result starts true so versions whose parts all match, such as 2.2.6 against 2.2.6, count
        // as supported.
        boolean result = true;
        int loop = 0;
        // Loops over the longer array so that a version running out of parts is noticed.
        if(fw1.length > fw2.length){
            loop = fw1.length;
        }else{
            loop = fw2.length;
        }
        try {
            for (int i = 0; i < loop; i++) {
                if (i < fw1.length && i < fw2.length && fw1[i] != null && fw2[i] != null) {
                    // Parts are first compared as text; only the first part that differs is parsed
                    // and decides the answer, e.g. 2.2.10 against 2.2.6 reaches 10 versus 6 and
                    // returns true.
                    if (fw1[i].equalsIgnoreCase(fw2[i])) {
                        //equal then do nothing
                    } else {
                        Log.d(TAG, "Compare " + fw1[i] + " with " + fw2[i]);
                        if (Integer.parseInt(fw1[i]) < Integer.parseInt(fw2[i])) {
                            result = false;
                        }
                        break;
                    }
                } else {
                    //--current fw < required fw
                    if (fw1.length <= fw2.length) {
                        result = false;
                        break;
                    } else {
                        //--fw > 1.0 fw 1.0.1
                        break;
                    }
                }
            }
        } catch (NumberFormatException ne) {
            // A non-numeric part, such as an empty string, makes the check fail.
            result = false;
        }
        return result;
    }

    private String getFirmwareNumber(String model, String firmware){
        String firmwareNumber = "";
        int startPosition = 0;
        // The model prefix picks the two-letter marker that precedes the version inside the
        // firmware string; unmatched models look for "FL", and the first occurrence of the marker
        // is used.
        if(model.startsWith("S2")){
            startPosition = firmware.indexOf("S2");
        }else if(model.startsWith("C1.1.0")){
            startPosition = firmware.indexOf("C1");
        }else if(model.startsWith("SC")){
            startPosition = firmware.indexOf("SC");
        }else if(model.startsWith("B0.0.0")){
            startPosition = firmware.indexOf("B0");
        }else{
            startPosition = firmware.indexOf("FL");
        }
        // indexOf gives -1 when the marker is absent, in which case an empty string is returned.
        if(startPosition>=0 && startPosition <= firmware.length()){
            //--cut from S2 to the eol
            firmwareNumber = firmware.substring(startPosition);

            //--split the firmware version and revision (0.0.33r7217) by "r"/ "t"
            int endPosition = firmwareNumber.indexOf("r");
            if(endPosition < 0){
                endPosition = firmwareNumber.indexOf("t");
            }
            if(endPosition < 0){
                endPosition = firmwareNumber.length();
            }
            // Drops the two marker characters and stops before the revision, which starts at the
            // first "r" or, failing that, the first "t": "FL2.2.9r123" becomes "2.2.9".
            firmwareNumber = firmwareNumber.substring(2, endPosition);
        }
        return firmwareNumber;
    }
}
