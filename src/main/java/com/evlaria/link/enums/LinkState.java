/*
 * Three states, declared in this order, so SCANNING has ordinal 0.
 */
package com.evlaria.link.enums;

public enum LinkState {
    SCANNING, IDLE, TRYING
}
