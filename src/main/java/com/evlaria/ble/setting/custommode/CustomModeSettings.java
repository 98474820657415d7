/*
 * Common base for the custom mode settings. Each subclass passes its own fixed action type, plus
 * the caller's event number, into this constructor, so getActionType tells which kind of mode an
 * instance holds.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public abstract class CustomModeSettings {
    private ActionType actionType; // enum value for this Custom Mode Settings
    /**
     * Neither field is checked for null or changed after construction.
     */
    private MemEventNumber eventNumber;

    public CustomModeSettings(ActionType actionType, MemEventNumber eventNumber) {
        this.actionType = actionType;
        this.eventNumber = eventNumber;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public MemEventNumber getEventNumber() {
        return eventNumber;
    }
}
