package com.evlaria.link.enums;

/**
 * Button modes with the value stored in buttons._mode and sent to the server as "mode". The values
 * that BleModeCommand holds are those values; the others are set apart from them.
 */
public enum ButtonType {
    NONE(BleModeCommand.NONE),
    SELFIE(BleModeCommand.SELFIE),
    MUSIC(BleModeCommand.MUSIC),
    PRESENTATION(BleModeCommand.PRESENTATION),
    ACTIVITY(BleModeCommand.ACTIVITY),
    BOLT_CONTROL(BleModeCommand.BOLT_CONTROL),
    CUSTOM(BleModeCommand.CUSTOM),
    /**
     * The literal values must not equal any BleModeCommand value, since fromInt returns the first
     * type declared with a matching value.
     */
    PANIC(8),
    ACTIVITY_TAGGING(9),
    ThirdPartyApp(10),
    FIND_MY_PHONE(11),
    MUSIC_V2(12),
    SELFIE_V2(13),
    PRESENTATION_V2(14),
    BOLT_CONTROL_V2(15),
    PLUTO_TRACKER(BleModeCommand.PLUTO_TRACKER),
    SILVRETTA_TRACKER(51),
    BMW_TRACKER(52),
    SWAROVSKI_TRACKER(53);

    private final int value;

    ButtonType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with that value; an unknown value gives NONE, since callers read getValue() on it.
     */
    public static ButtonType fromInt(int value) {
        // Linear scan; values() returns a fresh array on each call.
        for (ButtonType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // An unknown stored mode reads as NONE, and NONE's value is what gets written back.
        return NONE;
    }
}
