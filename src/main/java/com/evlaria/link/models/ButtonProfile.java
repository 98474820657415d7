/*
 * Keeps the app-side state of one button: its serial, type, model, name, HID and GATT connection
 * states, firmware, OTA and signal data, plus views the UI attaches to it. Identity rests on the
 * serial alone, so equals and hashCode treat two profiles with the same serial as the same button.
 * isConnected first decides, from the type, the model and the button's mappings, which link counts
 * as the connection. It stores that choice in checkConnectionBy and then tests the matching state
 * value against 2.
 */
package com.evlaria.link.models;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.ButtonType;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.Arrays;
import java.util.List;

public class ButtonProfile {
    private String serial;
    // button type, see ButtonType
    private int type;
    // button name
    private String mButtonName;
    // 2: connected
    private int hidState;
    private String model;
    private boolean isLatestFirmware;
    private boolean isSupportActivityTagging;
    private boolean isWristFlickEnabled;
    private int gattState; // 2: connected
    private int lastRssi;
    private boolean isOta = false;
    private boolean isOtaFail = false;
    public View groupOta;
    public ImageView btn;
    public ProgressWheel progressWheel;

    // 0: undefined, 1: by hid, -1: by gatt
    private int checkConnectionBy = 0;

    private String extraInfos;

    public void setWristFlickEnabled(boolean isEnabled) {
        this.isWristFlickEnabled = isEnabled;
    }

    public boolean getWristFlickEnabled() {
        return isWristFlickEnabled;
    }

    public boolean isSupportActivityTagging() {
        return isSupportActivityTagging;
    }

    public void setSupportActivityTagging(boolean isSupport) {
        isSupportActivityTagging = isSupport;
    }

    public boolean isOtaFail() {
        return isOtaFail;
    }

    public void setIsOtaFail(boolean isOtaFail) {
        this.isOtaFail = isOtaFail;
    }

    public ButtonProfile(String serial) {
        this.serial = serial;
    }

    public ButtonProfile(String serial, int buttonType, int status, String model) {
        this.serial = serial;
        this.type = buttonType;
        this.hidState = status;
        this.model = model;
    }

    public ButtonProfile(String serial, int buttonType, int status, String model, boolean isWristFlickEnabled) {
        this(serial, buttonType, status, model);
        this.isWristFlickEnabled = isWristFlickEnabled;
    }

    /**
     * Sets checkConnectionBy to 1 (HID), -1 (GATT) or 0 (both links needed), defaulting to 1 when
     * no rule applies. Bolt control buttons always get -1, and custom, panic and Pluto tracker
     * buttons are judged by their mappings. Other types get -1 only for models FL.2.0 and FL.2.2,
     * or FL.2.1 when the type is activity.
     */
    private void checkConnectionByGatt(List<Mapping> mappings) {
        int ret = 1;
        if (type == ButtonType.BOLT_CONTROL.getValue()) {
            ret = -1;
        } else if (type == ButtonType.CUSTOM.getValue() || type == ButtonType.PANIC.getValue() ||
                type == ButtonType.PLUTO_TRACKER.getValue()) {

            // check whether the mappings use hid actions, gatt actions or both
            boolean hasHidMap = false;
            boolean hasGattMap = false;
            List<Integer> hidActions = Arrays.asList(Action.HID_ACTIONS);
            // mappings must be non-null for these three types; an empty list leaves both flags
            // false and yields 0.
            for (Mapping mapping : mappings) {
                int action = mapping.getAction();
                // Any action not listed in Action.HID_ACTIONS counts as a GATT mapping.
                if (hidActions.contains(action)) {
                    hasHidMap = true;
                } else {
                    hasGattMap = true;
                }

                // Once both kinds have been seen the answer is fixed at 0, so the rest of the list
                // is skipped.
                if (hasHidMap && hasGattMap) {
                    break;
                }
            }

            // For example, one HID mapping plus one other mapping gives 0, so isConnected then
            // needs both hidState and gattState equal to 2.
            if ((hasHidMap && hasGattMap) || (!hasHidMap && !hasGattMap)) {
                ret = 0; // can't determine
            } else if (hasGattMap) {
                ret = -1;
            } else if (hasHidMap) {
                ret = 1;
            }
        } else if (model != null && (model.equals("FL.2.0")
                || model.equals("FL.2.2")
                || (model.equals("FL.2.1") && type == ButtonType.ACTIVITY.getValue()))) { // FL.2.0, FL.2.2 or FL.2.1 activity button
            ret = -1;
        }

        checkConnectionBy = ret;
        Log.d("ButtonProfile", serial + " " + model + " type: " + type + " checkConnectionByGattOnly " + checkConnectionBy);
    }

    public boolean isOta() {
        return isOta;
    }

    public void setIsOta(boolean isOta) {
        this.isOta = isOta;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getHidState() {
        return hidState;
    }

    public void setHidState(int status) {
        this.hidState = status;
    }

    public boolean isLatestFirmware() {
        return isLatestFirmware;
    }

    public void setIsLatestFirmware(boolean isLatestFirmware) {
        this.isLatestFirmware = isLatestFirmware;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public void setLastRssi(int rssi) {
        lastRssi = rssi;
    }

    public void setGattState(int gattState) {
        this.gattState = gattState;
    }

    public int getGattState() {
        return gattState;
    }

    public String getModel() {
        return model;
    }

    public String getButtonName() {
        return mButtonName;
    }

    public void setButtonName(String name) {
        this.mButtonName = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ButtonProfile that = (ButtonProfile) o;

        // Two profiles with null serials compare equal; otherwise the serial strings are compared
        // with equals.
        return !(serial != null ? !serial.equals(that.serial) : that.serial != null);

    }

    @Override
    public int hashCode() {
        // Uses only the serial, agreeing with equals, and returns 0 for a null serial.
        return serial != null ? serial.hashCode() : 0;
    }

    /**
     * Recomputes checkConnectionBy on every call, so the result follows the current type, model
     * and mappings. For example, a bolt control button with gattState 2 and hidState 0 counts as
     * connected.
     */
    public boolean isConnected(List<Mapping> mappings) {
        boolean ret;
        checkConnectionByGatt(mappings);
        if (checkConnectionBy == 1) {
            ret = hidState == 2;
        } else if (checkConnectionBy == -1) {
            ret = gattState == 2;
        } else {
            ret = hidState == 2 && gattState == 2;
        }
        return ret;
    }

    public void setExtraInfos(String extraInfos) {
        this.extraInfos = extraInfos;
    }

    public String getExtraInfos() {
        return extraInfos;
    }
}
