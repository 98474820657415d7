/*
 * Sends a four-byte query and reads a single byte of the reply into groupId. buildRequestData
 * fills payload with the header, command, subcommand and length bytes. onResponse checks the
 * reply, parses it into a CommandIdResponse, stores it and sets done. getResult, getResponse and
 * getResultJson read that stored reply, so they see null or an empty object until one has arrived.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCommandIdRequest extends BleRequest {

    private static final String TAG = LogTags.getTag(GetCommandIdRequest.class);

    public static class CommandIdResponse extends CommandResult {

        public short groupId;
    }

    /**
     * Null until the first reply, then replaced by each onResponse call, including failed ones.
     */
    private CommandIdResponse lastResponse;

    @Override
    public CommandResult getResult() {
        return getResponse();
    }

    public CommandIdResponse getResponse() {
        return lastResponse;
    }

    @Override
    public String getName() {
        return "getCommandId";
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    private byte getHeaderType() {
        return 1;
    }

    public byte getCommand() {
        return 13;
    }

    public byte getSubCommand() {
        return 7;
    }

    public byte getLength() {
        return 1;
    }

    public void buildRequestData() {
        byte headerType = getHeaderType();
        byte command = getCommand();
        byte subCommand = getSubCommand();
        byte length = getLength();
        // Four absolute single-byte puts cover the whole buffer, so the byte order does not affect
        // the result.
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
        CommandIdResponse commandIdResponse = new CommandIdResponse();
        // Parsing runs only when this check returns 0; any other value is kept as the status.
        commandIdResponse.status = checkOpcodeAndSubcode(responseData, (byte) 3, getCommand());
        if (commandIdResponse.status == 0) {
            // groupId is read from index 3, so a reply needs at least 4 bytes; a 3-byte reply gets
            // status 1 and groupId stays 0.
            if (responseData.length < 4) {
                commandIdResponse.status = 1;
            } else {
                ByteBuffer byteBuffer = ByteBuffer.wrap(responseData);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                commandIdResponse.groupId = ByteUtils.byteToUnsignedShort(byteBuffer.get(3));
            }
        }
        // Stored before done is set, so code that waits on done sees this reply.
        this.lastResponse = commandIdResponse;
        this.done = true;
    }

    @Override
    public JSONObject getResultJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.lastResponse != null) {
                // groupId stays 0 when a reply fails, so writing status next to it is the only way
                // to tell a failed reply from a real value of 0.
                jSONObject.put("result", this.lastResponse.status);
                jSONObject.put("groupId", this.lastResponse.groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
