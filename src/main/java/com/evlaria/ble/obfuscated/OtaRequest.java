package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the OTA steps on the file characteristic, after OtaPutRequest: the request is [opcode,
 * OTA handle LE16, arguments], the reply [opcode + 1, handle LE16, device result, file size LE32
 * where the step reports one]. status is 0 for a good reply with device result 0, 1 for a short
 * reply, a wrong handle or a device error (kept in errorCode), 2 for another opcode.
 */
public abstract class OtaRequest extends BleRequest {
    private Response response;

    public static class Response extends CommandResult {
        public long fileSize;
    }

    protected abstract byte getOpcode();

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getCharacteristicUUID() {
        return FileTransferCommand.FILE_CHARACTERISTIC;
    }

    @Override
    public CommandResult getResult() {
        return response;
    }

    public Response getResponse() {
        return response;
    }

    public void buildRequest() {
        // With no arguments the frame is only opcode and handle, three bytes.
        build(0);
    }

    protected ByteBuffer build(int argumentBytes) {
        ByteBuffer buffer = ByteBuffer.allocate(3 + argumentBytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, getOpcode());
        buffer.putShort(1, FileTransferCommand.OTA_HANDLE);
        payload = buffer.array();
        return buffer;
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        Response parsed = new Response();
        parsed.status = checkOpcode(data, (byte) (getOpcode() + 1));
        if (parsed.status == 0) {
            // At least four bytes are needed to reach the device result.
            if (data.length < 4) {
                parsed.status = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                parsed.errorCode = buffer.get(3);
                // fileSize is read only when the reply carries it; otherwise it stays 0.
                if (data.length >= 8) {
                    parsed.fileSize = ByteUtils.intToUnsignedLong(buffer.getInt(4));
                }
                // The handle is checked after the fields are read, so errorCode and fileSize are
                // kept even when status is 1.
                if (buffer.getShort(1) != FileTransferCommand.OTA_HANDLE || parsed.errorCode != 0) {
                    parsed.status = 1;
                }
            }
        }
        response = parsed;
        // Any reply ends the step.
        done = true;
    }
}
