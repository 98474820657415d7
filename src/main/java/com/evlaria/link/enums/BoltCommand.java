package com.evlaria.link.enums;

/**
 * Messages between BoltService and its clients; the ordinal is Message.what both ways.
 */
public enum BoltCommand {
    /**
     * The ordinal is the wire value, so add new commands only at the end; reordering changes what
     * both sides read.
     */
    REGISTER,
    UNREGISTER,
    START_SCAN,
    STOP_SCAN,
    INIT_BOLT,
    BLINK,
    SET_GROUP,
    READ_RSSI,
    OAD,
    DISCONNECT,
    OAD_PROGRESS,
    EVENT,
    CONNECTION_STATE
}
