/*
 * Five kinds of pending change, from no changes to add-log.
 */
package com.evlaria.link.enums;

public enum PushState {
    NO_CHANGES,
    LINKING,
    EDITING,
    UNLINKING,
    ADD_LOG
}
