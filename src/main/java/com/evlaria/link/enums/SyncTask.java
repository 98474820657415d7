/*
 * Steps of a button task. MappingUtil treats DONE as the completion of a mapping command and maps
 * some steps to ActionID, giving null for the rest.
 */
package com.evlaria.link.enums;

public enum SyncTask {
    SCAN,
    CONNECT,
    ACTIVATE,
    PLAY_ANIMATION,
    SET_CONNECT_PARAM,
    GET_CONNECT_PARAM,
    SYNC,
    CHECK_FIRMWARE,
    SET_CONFIG_PARAM,
    GET_CONFIG_PARAM,
    GET_WRIST_FLICK_STATE,
    SET_MODE,
    SET_MAPPING,
    CLEAR_MAPPING,
    GET_MODE,
    CLOSE,
    DONE,
    UPDATE_FIRMWARE,
    START_UPDATE_FIRMWARE,
    HID_CONNECT,
    HID_DISCONNECT,
    BOND,
    REMOVE_BOND,
    UPDATE_FIRMWARE_LASTED,
    READ_RSSI,
    STOP_STREAMING,
    STOP_STREAMING_ALL,
    START_STREAMING_ALL,
    START_STREAMING,
    SET_GROUP_ID,
    SET_PASSCODE,
    ENABLE_CLOCK,
    DISABLE_CLOCK,
    ENABLE_WRIST_FLICK,
    DISABLE_WRIST_FLICK
}
