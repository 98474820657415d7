/*
 * Press-type event codes, four consecutive values from 19 to 22.
 */
package com.evlaria.link.enums;

public class ButtonStreamingEvent {

    public static final int SINGLE_PRESS = 19;
    public static final int DOUBLE_PRESS = 20;
    public static final int TRIPLE_PRESS = 21;
    public static final int LONG_PRESS = 22;
}
