/*
 * Builds a four-byte query and decodes the device's reply into four single-byte values, stored as
 * a start and an end hour and minute. buildRequestData packs the header, command, subcommand and
 * length bytes into payload. Later, onResponse checks the reply, reads bytes 4 to 7 into a
 * CallTextNotificationWindowsResponse, stores it in lastResponse and sets done. getResult,
 * getResponse and getResultJson all read that stored object, so they return null or an empty JSON
 * object until a reply has arrived.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCallTextNotificationWindowsRequest extends BleRequest {

    private static final String TAG = LogTags.getTag(GetCallTextNotificationWindowsRequest.class);

    /**
     * The four fields are assigned only on the success path, so each stays 0 when the status check
     * or the length check fails.
     */
    public static class CallTextNotificationWindowsResponse extends CommandResult {

        public short startHour, startMinute, endHour, endMinute;
    }

    /**
     * Null until the first reply, then replaced on every onResponse call, whether the reply
     * succeeded or not.
     */
    private CallTextNotificationWindowsResponse lastResponse;

    @Override
    public CommandResult getResult() {
        return getResponse();
    }

    public CallTextNotificationWindowsResponse getResponse() {
        return lastResponse;
    }

    @Override
    public String getName() {
        return "GetCallTextNotificationWindows";
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    private byte getHeaderType() {
        return 1;
    }

    public byte getCommand() {
        return 7;
    }

    public byte getSubCommand() {
        return 15;
    }

    public byte getLength() {
        return 3;
    }

    public void buildRequestData() {
        byte headerType = getHeaderType();
        byte command = getCommand();
        byte subCommand = getSubCommand();
        byte length = getLength();
        // Absolute puts at indices 0 to 3 fill the whole four-byte buffer, so payload holds
        // exactly these bytes in this order; the little-endian setting only matters if multi-byte
        // values are added.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(0, headerType);
        byteBuffer.put(1, command);
        byteBuffer.put(2, subCommand);
        byteBuffer.put(3, length);
        this.payload = byteBuffer.array();
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] responseData) {
        CallTextNotificationWindowsResponse response = new CallTextNotificationWindowsResponse();
        // The expected values passed are 3 and this request's command byte, and any nonzero status
        // skips parsing.
        response.status = checkOpcodeAndSubcode(responseData, (byte) 3, getCommand());
        if (response.status == 0) {
            // The fields sit at indices 4 to 7, so a reply shorter than 8 bytes gets status 1
            // instead of an IndexOutOfBoundsException; a 7-byte reply, for example, yields status
            // 1 with all four times 0.
            if (responseData.length < 8) {
                response.status = 1;
            } else {
                ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                response.startHour = ByteUtils.byteToUnsignedShort(byteBuffer.get(4));
                response.startMinute = ByteUtils.byteToUnsignedShort(byteBuffer.get(5));
                response.endHour = ByteUtils.byteToUnsignedShort(byteBuffer.get(6));
                response.endMinute = ByteUtils.byteToUnsignedShort(byteBuffer.get(7));
            }
        }
        // lastResponse is stored before done is set, so code acting on done finds the new reply.
        this.lastResponse = response;
        this.done = true;
    }

    @Override
    public JSONObject getResultJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // Before any reply the object comes back empty; status is not written here, so a
            // failed reply shows up as four zero times.
            if (this.lastResponse != null) {
                jSONObject.put("startHour", this.lastResponse.startHour);
                jSONObject.put("startMinute", this.lastResponse.startMinute);
                jSONObject.put("endHour", this.lastResponse.endHour);
                jSONObject.put("endMinute", this.lastResponse.endMinute);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
