/*
 * Holds a HID_KEYBOARD custom mode. The event goes to CustomModeSettings with a fixed action type,
 * and this class keeps an animation number, a KeyCode and a release flag. Unlike the bolt
 * settings, the release flag can be changed later through its setter, while the other fields stay
 * fixed.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.AnimNumber;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.KeyCode;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class HIDKeyboardCustomModeSettings extends CustomModeSettings {

    private AnimNumber animNumber;
    private KeyCode keyCode;
    private boolean releaseEnable;

    public HIDKeyboardCustomModeSettings(MemEventNumber eventNumber, AnimNumber animNumber, KeyCode keyCode, boolean releaseEnable) {
        super(ActionType.HID_KEYBOARD, eventNumber);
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
     * This is the only mutable field; the action type, event, animation number and key code cannot
     * change once the object is built.
     */
    public void setReleaseEnable(boolean releaseEnable) {
        this.releaseEnable = releaseEnable;
    }
}
