package com.evlaria.link.listeners;

/**
 * FirmwareUpdaterListener
 *
 * Listener use for callback to update firmware
 */
public interface FirmwareUpdaterListener {

    /**
     * Receives the firmware image as raw bytes.
     */
    void onUpdateFirmware(byte[] firmware);
}
