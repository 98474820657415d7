package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Asks whether the device holds image[start, offset): [SEEK, handle, offset LE32, CRC-32 of that
 * part LE32, total LE32]. The device answers result 0 on a match and 3 on a mismatch, and that
 * result is the status here. CRC-32 is chosen, since the native CRCCalculator has no library.
 */
public class OtaSeekRequest extends OtaRequest {
    @Override
    protected byte getOpcode() {
        return FileTransferCommand.OP_OTA_SEEK;
    }

    public void setData(byte[] image, long start, long offset, int total) {
        CRC32 crc = new CRC32();
        // The CRC covers image[start, offset): start 0 and offset 4096 cover 4096 bytes.
        crc.update(image, (int) start, (int) (offset - start));
        ByteBuffer buffer = build(12);
        buffer.putInt(3, ByteUtils.longToInt(offset));
        // CRC32 gives a 32-bit value in a long; the int cast keeps all its bits.
        buffer.putInt(7, (int) crc.getValue());
        buffer.putInt(11, total);
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        super.onResponse(characteristicUUID, data);
        // A mismatch (result 3) becomes status 3, so it is told apart from other failures, which
        // give status 1.
        if (getResponse().errorCode == 3) {
            getResponse().status = 3;
        }
    }
}
