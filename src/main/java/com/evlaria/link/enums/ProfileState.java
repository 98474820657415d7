/*
 * Three connection states: closed, connecting, connected.
 */
package com.evlaria.link.enums;

public enum ProfileState {
    CLOSED,
    CONNECTING,
    CONNECTED
}
