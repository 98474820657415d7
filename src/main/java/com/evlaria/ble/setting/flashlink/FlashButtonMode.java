package com.evlaria.ble.setting.flashlink;

import com.evlaria.link.enums.BleModeCommand;

/**
 * The button's mode, with the ids of BleModeCommand.
 */
public enum FlashButtonMode {
    NONE(BleModeCommand.NONE), SELFIE(BleModeCommand.SELFIE), MUSIC(BleModeCommand.MUSIC),
    PRESENTATION(BleModeCommand.PRESENTATION), ACTIVITY(BleModeCommand.ACTIVITY),
    BOLT_CONTROL(BleModeCommand.BOLT_CONTROL), CUSTOM(BleModeCommand.CUSTOM),
    PLUTO_TRACKER(BleModeCommand.PLUTO_TRACKER);

    /**
     * The BleModeCommand value. get looks modes up by it.
     */
    private final int id;

    FlashButtonMode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null for an id that is no mode.
     */
    public static FlashButtonMode get(int id) {
        // Callers must handle null for an id the device reports that no mode has.
        for (FlashButtonMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return null;
    }
}
