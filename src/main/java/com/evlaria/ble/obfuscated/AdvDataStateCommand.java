/*
 * Builds a four-byte write request for one on/off flag. setAdvDataState stores the flag and
 * rebuilds the inherited payload, and getParams reports the same flag as JSON.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvDataStateCommand extends BleRequest {

    private boolean advDataState;

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    private byte getHeaderByte() {
        return 2;
    }

    public byte getFirstValueId() {
        return 7;
    }

    public byte getSecondValueId() {
        return 8;
    }

    /**
     * Payload is only built here, so this must run before the request is sent, and each call
     * replaces the previous payload. With true the bytes are [2, 7, 8, booleanToByte(true)],
     * written by absolute index.
     */
    public void setAdvDataState(boolean advDataState) {
        this.advDataState = advDataState;
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(0, getHeaderByte());
        byteBuffer.put(1, getFirstValueId());
        byteBuffer.put(2, getSecondValueId());
        byteBuffer.put(3, ByteUtils.booleanToByte(this.advDataState));
        payload = byteBuffer.array();
    }

    @Override
    public JSONObject getParams() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("advDataState", advDataState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void onError(int error) {
        done = true;
    }
}
