/*
 * Custom mode of type TRACKER that carries nothing beyond the event number held by
 * CustomModeSettings.
 */
package com.evlaria.ble.setting.custommode;

import com.evlaria.ble.setting.flashlink.CustomModeEnum.ActionType;
import com.evlaria.ble.setting.flashlink.CustomModeEnum.MemEventNumber;

public class TrackerCustomModeSettings extends CustomModeSettings {

    public TrackerCustomModeSettings(MemEventNumber eventNumber) {
        super(ActionType.TRACKER, eventNumber);
    }
}
