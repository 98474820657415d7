package com.evlaria.ble.obfuscated;

/**
 * Sends the bare frame. The reply's file size, when sent, is in getResponse.
 */
public class OtaStartRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_START;
    }
}
