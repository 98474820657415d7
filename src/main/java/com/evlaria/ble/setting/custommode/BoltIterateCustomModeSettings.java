/*
 * Holds a BOLT_ITERATE custom mode. The event and its fixed action type live in
 * CustomModeSettings. This class adds an animation number, a group flag and two levels, all set
 * once in the constructor.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.AnimNumber;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class BoltIterateCustomModeSettings extends CustomModeSettings {

    private AnimNumber animNumber;
    private boolean isGroup;
    /**
     * level0 and level1 are stored as given; nothing checks their range or how they relate to each
     * other.
     */
    private short level0;
    private short level1;

    public BoltIterateCustomModeSettings(MemEventNumber eventNumber, AnimNumber animNumber, boolean isGroup, short level0, short level1) {
        super(ActionType.BOLT_ITERATE, eventNumber);
        this.animNumber = animNumber;
        this.isGroup = isGroup;
        this.level0 = level0;
        this.level1 = level1;
    }

    public AnimNumber getAnimNumber() {
        return animNumber;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public short getLevel0() {
        return level0;
    }

    public short getLevel1() {
        return level1;
    }
}
