/*
 * Pairs the UUID string of the characteristic a custom command answered on with the raw bytes it
 * returned, and renders both as one short line of text.
 */
package com.evlaria.ble.setting.customcmd;

import com.evlaria.ble.obfuscated.ByteUtils;

public class CustomCommandResponse {

    private String characteristicUUID;
    /**
     * Stored as passed in and not copied, so the caller and getResponseData share the same array.
     */
    private byte[] responseData;

    public CustomCommandResponse(String characteristicUUID, byte[] responseData) {
        this.characteristicUUID = characteristicUUID;
        this.responseData = responseData;
    }

    public String getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Keeps only the first eight characters of the UUID; a UUID shorter than eight characters
        // throws StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        sb.append(characteristicUUID.substring(0, 8))
                .append(" -> ")
                .append(ByteUtils.toHexCompact(responseData));
        return sb.toString();
    }
}
