package com.evlaria.ble.shine;

/**
 * Keys of the table that ConfigurationCallback receives.
 */
public enum ShineProperty {
    RSSI, SHINE_CONFIGURATION_SESSION, WRIST_FLICK_STATE, CONNECTION_PARAMETERS, FLASH_BUTTON_MODE,
    STREAMING_CONFIGURATION
}
