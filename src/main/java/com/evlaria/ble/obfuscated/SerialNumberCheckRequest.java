package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Has the device check a serial number against its own: command 12, sub-command 2 (chosen), then the 10 ASCII characters of the serial.
 */
public class SerialNumberCheckRequest extends ConfigRequest {
    public SerialNumberCheckRequest() {
        super(12, 2);
    }

    /**
     * Builds the payload; false, with no payload, when the serial is not 10 letters or digits.
     */
    public boolean matchesSerial(String serial) {
        // The pattern allows only ASCII letters and digits. The US_ASCII bytes are therefore
        // exactly 10, the length given to build.
        if (serial == null || !serial.matches("[A-Za-z0-9]{10}")) {
            return false;
        }
        ByteBuffer buffer = build(2, 10);
        // The serial's 10 bytes follow the first three bytes of the buffer.
        buffer.position(3);
        buffer.put(serial.getBytes(StandardCharsets.US_ASCII));
        return true;
    }
}
