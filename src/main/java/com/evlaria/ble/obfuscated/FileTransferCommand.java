package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one file over the file characteristic. The request is [GET, handle LE16, offset LE32,
 * length LE32]; the device answers [GET_REPLY, handle LE16, error, file length LE32], then sends
 * the file in notifications until file length bytes have come. The request is done after the last
 * of them, or after a failed header.
 *
 * The app's code gives only the put layout (11, ack 12, end 15) and the handles; the other file
 * opcodes below are chosen here, each request's reply being its opcode plus one, as for put.
 */
public class FileTransferCommand extends BleRequest {
    public static final String FILE_CHARACTERISTIC = "3dda0003-957f-7d4a-34a6-74696673696d";
    public static final byte OP_GET = 1;
    public static final byte OP_ERASE = 3;
    public static final byte OP_PAGE_COUNT = 5;
    public static final byte OP_OTA_INFO = 7;
    public static final byte OP_OTA_SEEK = 9;
    public static final byte OP_OTA_VERIFY = 13;
    public static final byte OP_OTA_OFFSET = 16;
    public static final byte OP_OTA_START = 18;
    public static final byte OP_OTA_COMPLETE = 20;
    public static final byte OP_OTA_RESET = 22;
    public static final short OTA_HANDLE = 23131;

    private FileTransferResult logResult;
    private long received;

    @Override
    public String getCharacteristicUUID() {
        return FILE_CHARACTERISTIC;
    }

    @Override
    public CommandResult getResult() {
        return getLogResult();
    }

    public FileTransferResult getLogResult() {
        return logResult;
    }

    public void prepareFileRequest(short handle, long offset, long length) {
        ByteBuffer buffer = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, OP_GET);
        buffer.putShort(1, handle);
        buffer.putInt(3, (int) offset);
        buffer.putInt(7, (int) length);
        payload = buffer.array();
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        if (done) {
            return;
        }
        if (logResult == null) {
            logResult = parseResponse(data);
            done = logResult == null || logResult.status != 0 || logResult.fileLength == 0;
        } else {
            onDataReceived(data);
            received += data.length;
            done = received >= logResult.fileLength;
        }
    }

    /**
     * Reads the header reply; status 1 for a short reply or a device error (kept in errorCode),
     * 2 for another opcode.
     */
    protected FileTransferResult parseResponse(byte[] data) {
        FileTransferResult result = new FileTransferResult();
        result.status = checkOpcode(data, (byte) (OP_GET + 1));
        if (result.status == 0) {
            if (data.length < 8) {
                result.status = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                result.fileHandle = buffer.getShort(1);
                result.errorCode = buffer.get(3);
                result.fileLength = ByteUtils.intToUnsignedLong(buffer.getInt(4));
                if (result.errorCode != 0) {
                    result.status = 1;
                }
            }
        }
        return result;
    }

    public void onDataReceived(byte[] data) {
    }

    @Override
    public JSONObject getResultJson() {
        if (logResult == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("result", logResult.status);
            json.put("fileHandle", logResult.fileHandle);
            json.put("fileLength", logResult.fileLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
