/*
 * Holds a BOLT_LEVEL custom mode. Like the other bolt settings, it passes its event to
 * CustomModeSettings with a fixed action type, and it keeps an animation number, a group flag and
 * one level.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.AnimNumber;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class BoltLevelCustomModeSettings extends CustomModeSettings {

    private AnimNumber animNumber;
    private boolean isGroup;
    /**
     * Stored as given; nothing here checks its range.
     */
    private short level;

    public BoltLevelCustomModeSettings(MemEventNumber eventNumber, AnimNumber animNumber, boolean isGroup, short level) {
        super(ActionType.BOLT_LEVEL, eventNumber);
        this.animNumber = animNumber;
        this.isGroup = isGroup;
        this.level = level;
    }

    public AnimNumber getAnimNumber() {
        return animNumber;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public short getLevel() {
        return level;
    }
}
