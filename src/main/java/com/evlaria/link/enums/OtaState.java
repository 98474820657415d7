/*
 * Four firmware-update states: none, updating, succeeded, failed.
 */
package com.evlaria.link.enums;

public enum OtaState {
    NONE, UPDATING, SUCCEEDED, FAILED
}
