package com.evlaria.link.enums;

/**
 * Button gestures. The ordinal is what is stored (mapping._gesture) and sent (mappings.data[].gesture),
 * so the order is fixed; it follows the press kinds of customs/ButtonPress (SINGLE_PRESS = 1 …
 * QUADRUPLE_PRESS = 6), with 0 never naming a gesture.
 */
public enum Gesture {
    NONE,
    SINGLE_PRESS,
    DOUBLE_PRESS,
    TRIPLE_PRESS,
    LONG_PRESS,
    DOUBLE_LONG_PRESS,
    QUADRUPLE_PRESS;

    /**
     * Same as values()[value]; a value out of range gives NONE.
     */
    public static Gesture fromInt(int value) {
        Gesture[] all = values();
        // A stored or received ordinal that is negative or past QUADRUPLE_PRESS maps to NONE
        // instead of throwing.
        return value >= 0 && value < all.length ? all[value] : NONE;
    }
}
