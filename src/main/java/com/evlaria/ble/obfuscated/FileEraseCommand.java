package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Erases one file: [ERASE, handle LE16]; the reply is [ERASE + 1, handle LE16, error]. A device
 * error gives status 1 with the error in errorCode; error 2 means no such file is left.
 */
public class FileEraseCommand extends BleRequest {
    private EraseResponse eraseResponse;

    public static class EraseResponse extends CommandResult {
    }

    @Override
    public String getCharacteristicUUID() {
        return FileTransferCommand.FILE_CHARACTERISTIC;
    }

    @Override
    public CommandResult getResult() {
        return eraseResponse;
    }

    public EraseResponse getEraseResponse() {
        return eraseResponse;
    }

    public void setFileHandle(short handle) {
        ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, FileTransferCommand.OP_ERASE);
        buffer.putShort(1, handle);
        payload = buffer.array();
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        EraseResponse response = new EraseResponse();
        response.status = checkOpcode(data, (byte) (FileTransferCommand.OP_ERASE + 1));
        if (response.status == 0) {
            // A reply with no error byte counts as failed.
            if (data.length < 4) {
                response.status = 1;
            } else {
                // The error byte is signed. Any nonzero value, 2 included, gives status 1, so "no
                // such file" is told from other failures only by errorCode.
                response.errorCode = data[3];
                if (response.errorCode != 0) {
                    response.status = 1;
                }
            }
        }
        eraseResponse = response;
        // Any reply ends the request, whatever its status.
        done = true;
    }
}
