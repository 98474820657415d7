package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Drops the transfer in progress: [RESET, reset code LE16]. Write only.
 */
public class OtaResetRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_RESET;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    public void setResetCode(short code) {
        // The reset code takes the place of the OTA handle, so build is not used here.
        ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, getOpcode());
        buffer.putShort(1, code);
        payload = buffer.array();
    }

    @Override
    public void onError(int code) {
        // The request ends even on a write error, since no reply is awaited.
        done = true;
    }
}
