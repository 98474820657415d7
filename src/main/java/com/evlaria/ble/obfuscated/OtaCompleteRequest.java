package com.evlaria.ble.obfuscated;

/**
 * Tells the device to switch to the new image; it reboots and sends no reply, so the write ends
 * the request.
 */
public class OtaCompleteRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_COMPLETE;
    }

    @Override
    public int getTimeout() {
        // No reply is awaited, since the device reboots without answering.
        return 0;
    }

    @Override
    public void onError(int code) {
        // A write error also ends the request, as the device may already be rebooting.
        done = true;
    }
}
