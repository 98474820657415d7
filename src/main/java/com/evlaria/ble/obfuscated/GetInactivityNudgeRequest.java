/*
 * Queries the device for a setting made of an on/off flag, three sequence identifiers and a start
 * and end hour and minute, then decodes the reply. buildRequestData writes the four header bytes
 * into payload. onResponse checks the reply's opcode and subcode, requires at least 12 bytes, and
 * maps bytes 4 to 11 onto an InactivityNudgeResponse. That object is kept in lastResponse and done
 * is set, and getResult, getResponse and getResultJson read it back. Until a reply arrives, those
 * readers return null or an empty JSON object.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.setting.pluto.PlutoSequence;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInactivityNudgeRequest extends BleRequest {

    /**
     * Fields are filled only on the success path, so after a failed check the sequences stay null
     * and the other fields keep their defaults of false and 0.
     */
    public static class InactivityNudgeResponse extends CommandResult {

        public boolean enabled;
        public PlutoSequence.LED ledSequence;
        public PlutoSequence.Sound soundSequence;
        public short startHour, startMinute, endHour, endMinute;
        public PlutoSequence.Vibe vibeSequence;

    }

    /**
     * Overwritten by every onResponse call, so it holds the most recent reply, failed or not.
     */
    private InactivityNudgeResponse lastResponse;

    @Override
    public CommandResult getResult() {
        return getResponse();
    }

    public InactivityNudgeResponse getResponse() {
        return this.lastResponse;
    }

    @Override
    public String getName() {
        return "getInactivityNudge";
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public byte getHeaderType() {
        return 1;
    }

    // Command ID
    public byte getCommand() {
        return 3;
    }

    // Subcommand ID
    public byte getSubCommand() {
        return 4;
    }

    public byte getLength() {
        return 1;
    }

    public void buildRequestData() {
        byte headerType = getHeaderType();
        byte command = getCommand();
        byte subCommand = getSubCommand();
        byte length = getLength();
        // Each byte goes to an absolute index from 0 to 3, filling the four-byte buffer in header,
        // command, subcommand, length order; byte order has no effect on single-byte puts.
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
        InactivityNudgeResponse response = new InactivityNudgeResponse();
        response.status = checkOpcodeAndSubcode(responseData, (byte) 3, getCommand());
        if (response.status == 0) {
            // The last field is read from index 11, so 12 bytes is the minimum; an 11-byte reply
            // is reported as status 1 and no sequence objects are created.
            if (responseData.length < 12) {
                response.status = 1;
            } else {
                ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The reads follow the payload layout, not the order in which the fields are
                // declared: the flag is at 4, the LED, vibe and sound values are at 5, 6 and 7,
                // and the start hour, start minute, end hour and end minute are at 8 to 11.
                response.enabled = ByteUtils.byteToBoolean(byteBuffer.get(4));
                response.ledSequence = new PlutoSequence.LED(ByteUtils.byteToUnsignedShort(byteBuffer.get(5)));
                response.vibeSequence = new PlutoSequence.Vibe(ByteUtils.byteToUnsignedShort(byteBuffer.get(6)));
                response.soundSequence = new PlutoSequence.Sound(ByteUtils.byteToUnsignedShort(byteBuffer.get(7)));
                response.startHour = ByteUtils.byteToUnsignedShort(byteBuffer.get(8));
                response.startMinute = ByteUtils.byteToUnsignedShort(byteBuffer.get(9));
                response.endHour = ByteUtils.byteToUnsignedShort(byteBuffer.get(10));
                response.endMinute = ByteUtils.byteToUnsignedShort(byteBuffer.get(11));
            }
        }

        // Set before done, so a caller reacting to done reads this reply rather than an older one.
        this.lastResponse = response;
        this.done = true;
    }

    @Override
    public JSONObject getResultJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // With a failed status the sequence fields are null, so the sequence IDs are only
            // written when they were parsed.
            if (this.lastResponse != null) {
                // status comes first so a consumer can tell a failed reply, whose times are all 0
                // and whose enabled is false, from a real setting.
                jSONObject.put("result", this.lastResponse.status);
                jSONObject.put("enabled", this.lastResponse.enabled);
                if (this.lastResponse.ledSequence != null && this.lastResponse.vibeSequence != null
                        && this.lastResponse.soundSequence != null) {
                    jSONObject.put("ledSequenceID", this.lastResponse.ledSequence.getValue());
                    jSONObject.put("vibeSequenceID", this.lastResponse.vibeSequence.getValue());
                    jSONObject.put("soundSequenceID", this.lastResponse.soundSequence.getValue());
                }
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
