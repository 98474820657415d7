/*
 * Integer mode codes; values 4 and 8 to 49 are unused, and NONE (0) matches the default of an
 * unset int field.
 */
package com.evlaria.link.enums;

public class BleModeCommand {

    public static final int NONE = 0;
    public static final int SELFIE = 1;
    public static final int MUSIC = 2;
    public static final int PRESENTATION = 3;
    public static final int ACTIVITY = 5;
    public static final int BOLT_CONTROL = 6;
    public static final int CUSTOM = 7;
    public static final int PLUTO_TRACKER = 50;
}
