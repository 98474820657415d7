/*
 * Holds a HID_MEDIA custom mode with the same shape as the keyboard one: the event and a fixed
 * action type sit in CustomModeSettings, plus an animation number, a KeyCode and a release flag.
 * The two classes differ only in the action type they pass up.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.AnimNumber;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.KeyCode;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class HIDMediaCustomModeSettings extends CustomModeSettings {
    private AnimNumber animNumber;
    private KeyCode keyCode;
    private boolean releaseEnable;

    public HIDMediaCustomModeSettings(MemEventNumber eventNumber, AnimNumber animNumber, KeyCode keyCode, boolean releaseEnable) {
        super(ActionType.HID_MEDIA, eventNumber);

        this.animNumber = animNumber;
        this.keyCode = keyCode;
        this.releaseEnable = releaseEnable;
    }

    public AnimNumber getAnimNumber() {
        return animNumber;
    }

    public KeyCode getKeyCode() {
        return keyCode;
    }

    public boolean isReleaseEnable() {
        return releaseEnable;
    }

    /**
     * The release flag is the one field here that can change after construction.
     */
    public void setReleaseEnable(boolean releaseEnable) {
        this.releaseEnable = releaseEnable;
    }
}
