package com.evlaria.ble.obfuscated;

/**
 * Sends the bare frame. The file size from the reply, when present, is in getResponse.
 */
public class OtaInfoRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_INFO;
    }
}
