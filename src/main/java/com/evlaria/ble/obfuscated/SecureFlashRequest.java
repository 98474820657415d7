package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Writes the passcode that the button sends to bulbs: command 13, sub-command 8 (chosen, beside
 * the group id's 13/7), then the passcode bytes.
 */
public class SecureFlashRequest extends ConfigRequest {
    public SecureFlashRequest() {
        super(13, 8);
    }

    public void setPasscode(byte[] passcode) {
        // A null passcode throws here. The passcode bytes go in right after the first three bytes
        // of the buffer.
        ByteBuffer buffer = build(2, passcode.length);
        buffer.position(3);
        buffer.put(passcode);
    }
}
