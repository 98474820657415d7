/*
 * Base type for requests sent to a BLE characteristic. Subclasses supply the characteristic UUID
 * and fill payload, then parse replies in onResponse and set done, which makes isPending false.
 * The defaults here return null values, a 3000 timeout and no-op callbacks, and cancel ends a
 * request through the same done flag.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class BleRequest {
    protected byte[] payload;

    protected boolean done;

    public String getName() {
        return null;
    }

    public String getCharacteristicUUID() {
        return null;
    }

    public int getTimeout() {
        return 3000;
    }

    public boolean isDone() {
        return done;
    }

    public byte[] getPayload() {
        return payload;
    }

    // Returns 0 when the first byte matches the expected opcode, 2 otherwise.
    protected static byte checkOpcode(final byte[] data, byte expectedOpcode) {
        return (data.length > 0 && data[0] == expectedOpcode) ? (byte) 0 : (byte) 2;
    }

    /**
     * Gives 0 only when byte 0 is the opcode and byte 1 is the subcode; otherwise it gives 2. For
     * example, expecting 3 and 7, [3,7] gives 0 while [3] or [3,8] give 2.
     */
    protected static byte checkOpcodeAndSubcode(byte[] data, byte expectedOpcode, byte expectedSubcode) {
        byte result = checkOpcode(data, expectedOpcode);
        return (result != 0 || (data.length > 1 && data[1] == expectedSubcode)) ? result : (byte) 2;
    }

    public void onError(int code) {
    }

    public void onResponse(String characteristicUUID, byte[] data) {
    }

    public JSONObject getNameJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject getParams() {
        return null;
    }

    /**
     * The payload is hex-encoded under the key "data".
     */
    public JSONObject getDataJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("data", ByteUtils.toHex(payload));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject getResultJson() {
        return null;
    }

    public boolean isPending() {
        return done == false;
    }

    public void cancel() {
        done = true;
    }

    public CommandResult getResult() {
        return null;
    }

}
