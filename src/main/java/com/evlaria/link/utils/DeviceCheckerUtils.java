/*
 * Classifies a device from its serial number, mostly by loading its stored Button from
 * ButtonsDataSource and testing the start of the model string against fixed prefixes. A serial
 * with no stored button is false in isPluto, isSilvretta and isFlash, while isBMW and isSwarovski
 * then fall back to the serial's own prefix. isModelFromPedometer and isModelCheckFirmwareUpdate
 * test a model string directly, without the database. getDeviceName and isDeviceFromPedometer
 * chain the serial checks, so each can cost several database lookups.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.util.Log;

import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;

public class DeviceCheckerUtils {
    private static final String TAG = DeviceCheckerUtils.class.getCanonicalName();

    /**
     * Singleton holding only the application context, so it does not keep an Activity alive.
     */
    private static DeviceCheckerUtils mInstance;
    private Context mContext;

    /**
     * Create instance for this class.
     *
     * @param context
     * @return DeviceCheckerUtils
     */
    public static synchronized DeviceCheckerUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceCheckerUtils(context);
        }
        return mInstance;
    }

    private DeviceCheckerUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Check is pluto type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isPluto(String serialNumber) {
        // A new data source and lookup on every call. The result is true only for a stored button
        // whose model starts with "S2".
        ButtonsDataSource buttonSource = new ButtonsDataSource(mContext);
        Button button = buttonSource.getButtonBySerial(serialNumber);
        if (button != null) {
            String firmwareVersion = button.getModel();
            return firmwareVersion != null && firmwareVersion.startsWith("S2");
        } else {
            return false;
        }
    }

    /**
     * Check is silvretta type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isSilvretta(String serialNumber) {
        ButtonsDataSource buttonSource = new ButtonsDataSource(mContext);
        Button button = buttonSource.getButtonBySerial(serialNumber);
        if (button != null) {
            String firmwareVersion = button.getModel();
            // The "C" serial test is reached only when a button is stored, so an unstored "C…"
            // serial returns false.
            return (firmwareVersion != null && firmwareVersion.startsWith("C1.1.0"))
                    || serialNumber.startsWith("C");
        } else {
          return false;
        }
    }

    /**
     * Check is flash type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isFlash(String serialNumber) {
        ButtonsDataSource buttonSource = new ButtonsDataSource(mContext);
        Button button = buttonSource.getButtonBySerial(serialNumber);
        if (button != null) {
            String firmwareVersion = button.getModel();
            // Accepts only the two "FL.2.0" and "FL.2.1" model prefixes; for example, model
            // "FL.2.1.4" is true.
            return firmwareVersion != null && (firmwareVersion.startsWith("FL.2.0")
                    || firmwareVersion.startsWith("FL.2.1"));
        } else {
            return false;
        }
    }

    /**
     * Check is enable to show flash
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isFlashEnable(String serialNumber) {
        // Checks only the serial prefix, with no database lookup; a null serial is false.
        return serialNumber == null ? false : serialNumber.startsWith("F");
    }

    /**
     * Check is BMW type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isBMW (String serialNumber) {
        // A null serial is only logged; the lookup and the fallback below still run with it.
        if (serialNumber == null) {
            Log.e(TAG, "Check BMW device, serial is null");
        }
        ButtonsDataSource buttonsDataSource = new ButtonsDataSource(mContext);
        Button button = buttonsDataSource.getButtonBySerial(serialNumber);
        if (button != null) {
            String firmware = button.getModel();
            return (firmware != null && firmware.startsWith("B0.0.0"));
        } else {
            // A stored button is judged only by its model, while an unstored serial is judged by
            // its first letter. For example, an unstored "B123" returns true.
            return serialNumber.startsWith("B");
        }

    }

    /**
     * Check is Swarovski type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isSwarovski (String serialNumber) {
        if (serialNumber == null) {
            Log.e(TAG, "Check Swarovski device, serial is null");
        }
        ButtonsDataSource buttonsDataSource = new ButtonsDataSource(mContext);
        Button button = buttonsDataSource.getButtonBySerial(serialNumber);
        if (button != null) {
            String firmware = button.getModel();
            return (firmware != null && firmware.startsWith("SC"));
        } else {
            // Same pattern as isBMW, with "SC" as both the model and the serial prefix.
            return serialNumber.startsWith("SC");
        }

    }

    /**
     * Check is pedometer type
     *
     * @param serialNumber
     * @return boolean
     */
    public boolean isDeviceFromPedometer(String serialNumber) {
        // Short-circuits, but may perform up to five lookups, since isBMW and isSwarovski each
        // open their own data source and isSilvretta runs before them. isFlash is not part of this
        // chain.
        return isPluto(serialNumber) || isSilvretta(serialNumber) || isBMW(serialNumber) || isSwarovski(serialNumber);
    }

    /**
     * Check is pedometer model
     *
     * @param model
     * @return boolean
     */
    public boolean isModelFromPedometer(String model) {
        // Unlike isDeviceFromPedometer, this also accepts the two FL model prefixes used by
        // isFlash.
        return model != null && (model.startsWith("C1.1.0") || model.startsWith("SC")
                || model.startsWith("B0.0.0") || model.startsWith("S2")
                || model.startsWith("FL.2.0") || model.startsWith("FL.2.1"));
    }

    /**
     * Check is support ota
     *
     * @param model
     * @return boolean
     */
    public boolean isModelCheckFirmwareUpdate(String model) {
        // The same prefixes as isModelFromPedometer, without the two FL ones.
        return model != null && (model.startsWith("C1.1.0") || model.startsWith("SC")
                || model.startsWith("B0.0.0") || model.startsWith("S2"));
    }

    /**
     * Get device name
     *
     * @param serial
     * @return device display name
     */
    public String getDeviceName(String serial) {
        // The first check that matches picks the label, and the last label is used when none
        // match. For example, an unstored serial "B123" fails the first two checks, which need a
        // stored button, and gets the third label through the prefix fallback in isBMW.
        return isPluto(serial) ? "Shine 2" : (
                isSilvretta(serial) ? "IWC Connect" : (
                        isBMW(serial) ? "RAY" : (
                                isSwarovski(serial) ? "SWAROVSKI SHINE" : "Flash")));
    }
}
