package com.evlaria.ble.shine;

/**
 * Maps a device event to an animation; the last five values go to the device as they are, one
 * byte each, after the event and animation ids.
 */
public class ShineEventAnimationMapping {
    public short[] values;

    public ShineEventAnimationMapping(short eventId, short animId, short p3, short p4, short p5, short p6, short p7) {
        // The order is fixed: index 0 is the event, 1 the animation, 2 to 6 the five bytes sent as
        // they are.
        this.values = new short[]{eventId, animId, p3, p4, p5, p6, p7};
    }
}
