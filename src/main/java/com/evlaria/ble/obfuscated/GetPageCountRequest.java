package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks how many activity pages the activity file (handle 0x0100) holds: [PAGE_COUNT, handle LE16].
 * The reply is [PAGE_COUNT + 1, handle LE16, error, page count LE16, epoch LE32].
 */
public class GetPageCountRequest extends BleRequest {
    private PageCountResponse response;

    public static class PageCountResponse extends CommandResult {
        public short pageCount;
        public long epoch;
    }

    @Override
    public String getName() {
        return "fileGetPageCount";
    }

    @Override
    public String getCharacteristicUUID() {
        return FileTransferCommand.FILE_CHARACTERISTIC;
    }

    @Override
    public CommandResult getResult() {
        return response;
    }

    public PageCountResponse getPageCountResponse() {
        return response;
    }

    public void buildPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, FileTransferCommand.OP_PAGE_COUNT);
        // Handle 0x0100 is the activity file itself; its pages are read at 0x0101 + index.
        buffer.putShort(1, (short) 0x0100);
        payload = buffer.array();
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        PageCountResponse parsed = new PageCountResponse();
        parsed.status = checkOpcode(data, (byte) (FileTransferCommand.OP_PAGE_COUNT + 1));
        if (parsed.status == 0) {
            // Ten bytes: opcode, handle 2, error, count 2, epoch 4.
            if (data.length < 10) {
                parsed.status = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                parsed.errorCode = buffer.get(3);
                // pageCount is a signed short, so counts above 32767 read as negative.
                parsed.pageCount = buffer.getShort(4);
                // The u32 epoch is read unsigned into a long.
                parsed.epoch = ByteUtils.intToUnsignedLong(buffer.getInt(6));
                if (parsed.errorCode != 0) {
                    parsed.status = 1;
                }
            }
        }
        response = parsed;
        // One reply ends the request, whatever its status.
        done = true;
    }
}
