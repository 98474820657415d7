/*
 * Sends the command [2, 7, 15, 4] and turns the single reply into a Response. Its status is 0 on
 * success, 1 when the reply is too short, or 2 when the first two bytes are not 3 and 7. A reply
 * or an error both finish the request by setting done; after an error, response stays null.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OtaControlRequest extends BleRequest {
    private Response response;

    /**
     * The reply [3, 7, 15, transfer rate LE16]; the layout after the echoed command is chosen here.
     */
    public static class Response extends CommandResult {
        public int transferRate;
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        Response parsed = new Response();
        parsed.status = checkOpcodeAndSubcode(data, (byte) 3, getArg1());
        if (parsed.status == 0) {
            // getShort(3) reads indexes 3 and 4, so five bytes are needed before reading.
            if (data.length < 5) {
                parsed.status = 1;
            } else {
                // The rate is a little-endian short at bytes 3–4, so [3,7,15,0x00,0x02] gives 512.
                parsed.transferRate = ByteUtils.shortToUnsignedInt(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(3));
            }
        }
        response = parsed;
        done = true;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    private byte getCommandCode() {
        return 2;
    }

    public byte getArg1() {
        return 7;
    }

    public byte getArg2() {
        return 15;
    }

    public byte getArg3() {
        return 4;
    }

    public void buildPayload() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, getCommandCode());
        buffer.put(1, getArg1());
        buffer.put(2, getArg2());
        buffer.put(3, getArg3());
        payload = buffer.array();
    }

    @Override
    public void onError(int code) {
        done = true;
    }

}
