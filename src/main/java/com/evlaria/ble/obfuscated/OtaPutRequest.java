/*
 * Describes one chunk of an upload: setRange encodes the offset, length and total length into the
 * payload, and replies arrive in two steps through onResponse. The first reply is an
 * acknowledgement. Only when its status is 0 is a later reply parsed as the final result, which
 * carries the written byte count, replaces response and sets finalResponseReceived. isPending
 * therefore stays true until both done and that flag are set.
 */
package com.evlaria.ble.obfuscated;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaPutRequest extends BleRequest {
    private static final String TAG = "OTAPutRequest";

    private long offset;

    private long length;

    private long totalLength;

    private OtaPutResponse response;

    public boolean finalResponseReceived;

    @Override
    public CommandResult getResult() {
        return getResponse();
    }

    public OtaPutResponse getResponse() {
        return response;
    }

    @Override
    public String getName() {
        return "otaPut";
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public boolean isPending() {
        return done == false || finalResponseReceived == false;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    /**
     * Builds a 15-byte little-endian payload: opcode 11 at index 0 and the id 23131 at 1–2.
     * Offset, length and totalLength follow as 32-bit ints at 3, 7 and 11, each narrowed through
     * ByteUtils.longToInt.
     */
    public void setRange(long offset, long length, long totalLength) {
        this.offset = offset;
        this.length = length;
        this.totalLength = totalLength;
        ByteBuffer buffer = ByteBuffer.allocate(15);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 11);
        buffer.putShort(1, (short) 23131);
        buffer.putInt(3, ByteUtils.longToInt(offset));
        buffer.putInt(7, ByteUtils.longToInt(length));
        buffer.putInt(11, ByteUtils.longToInt(totalLength));
        payload = buffer.array();
    }

    // The first response acknowledges the request; a successful one is followed by a second response with the written byte count.
    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        // Once the final reply is stored, later replies are logged and dropped, so the result is
        // not overwritten.
        if (done == true && finalResponseReceived) {
            Log.w(TAG, "Skip response: " + data);
            return;
        }
        if (response == null) {
            response = parseResponse(data);
        }
        else {
            // After a failed acknowledgement, later replies are not parsed and response keeps that
            // failed first result.
            if (response.status == 0) {
                response = parseExtendedResponse(data);
                finalResponseReceived = true;
            }
        }
        done = true;
    }

    /**
     * An acknowledgement needs opcode 12 (else status 2), at least 4 bytes, the echoed id 23131 at
     * bytes 1–2 and error byte 0 at byte 3. A short reply or either mismatch gives status 1.
     */
    private OtaPutResponse parseResponse(byte[] data) {
        OtaPutResponse parsed = new OtaPutResponse();
        parsed.status = checkOpcode(data, (byte) 12);
        if (parsed.status == 0) {
            if (data.length < 4) {
                parsed.status = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short actual_id = buffer.getShort(1);
                parsed.errorCode = buffer.get(3);
                if (actual_id != 23131 || parsed.errorCode != 0) {
                    parsed.status = 1;
                }
            }
        }
        return parsed;
    }

    /**
     * The final reply uses opcode 15 with the same id and error-byte checks. The count is a
     * little-endian int at bytes 5–8, which is why 9 bytes are required; byte 4 is not read.
     */
    private OtaPutResponse parseExtendedResponse(byte[] data) {
        OtaPutResponse parsed = new OtaPutResponse();
        parsed.status = checkOpcode(data, (byte) 15);
        if (parsed.status == 0) {
            if (data.length < 9) {
                parsed.status = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                short actual_id = buffer.getShort(1);
                parsed.errorCode = buffer.get(3);
                parsed.actualBytesWritten = buffer.getInt(5);
                if (actual_id != 23131 || parsed.errorCode != 0) {
                    parsed.status = 1;
                }
            }
        }
        return parsed;
    }

    @Override
    public JSONObject getParams() {
        JSONObject json = new JSONObject();
        try {
            json.put("offset", offset);
            json.put("length", length);
            json.put("totalLength", totalLength);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JSONObject getResultJson() {
        JSONObject json = new JSONObject();
        try {
            // "result" carries the parsed status and "status" the device error byte; with no reply
            // yet, the object is empty.
            if (response != null) {
                json.put("result", response.status);
                json.put("status", response.errorCode);
                json.put("actualByteWritten", response.actualBytesWritten);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static class OtaPutResponse extends CommandResult {
        public long actualBytesWritten;

    }

}
