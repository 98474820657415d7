/*
 * Holds a BOLT_AUTO custom mode. The event goes up to CustomModeSettings with a fixed action type,
 * and this class adds an animation number and a group flag. Every value is set once in the
 * constructor, and there are no setters.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.AnimNumber;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class BoltAutoCustomModeSettings extends CustomModeSettings {

    private AnimNumber animNumber;
    private boolean isGroup;

    public BoltAutoCustomModeSettings(MemEventNumber eventNumber, AnimNumber animNumber, boolean isGroup) {
        // Fixing the action type here means callers choose only the event.
        super(ActionType.BOLT_AUTO, eventNumber);
        this.animNumber = animNumber;
        this.isGroup = isGroup;
    }

    public AnimNumber getAnimNumber() {
        return animNumber;
    }

    public boolean isGroup() {
        return isGroup;
    }
}
