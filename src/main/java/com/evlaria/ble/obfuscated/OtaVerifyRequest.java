package com.evlaria.ble.obfuscated;

/**
 * An OTA request that differs from the others only in sending the verify opcode.
 */
public class OtaVerifyRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_VERIFY;
    }
}
