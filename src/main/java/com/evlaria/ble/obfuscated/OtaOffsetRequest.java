package com.evlaria.ble.obfuscated;

/**
 * Asks the device to take its image as written up to offset; the reply gives the size it then
 * holds.
 */
public class OtaOffsetRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_OFFSET;
    }

    public void setOffset(long offset) {
        // The offset goes as four little-endian bytes after the handle, narrowed by longToInt.
        build(4).putInt(3, ByteUtils.longToInt(offset));
    }
}
