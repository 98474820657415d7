package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Reads or writes the wrist flick state: command 7, sub-command 10 (chosen), one byte, 1 on.
 */
public class FlRequest extends ConfigRequest {
    public static class Response extends CommandResult {
        public boolean enabled;
    }

    public FlRequest() {
        super(7, 10);
    }

    public void setEnabled(boolean enabled) {
        // One byte from booleanToByte at index 3.
        build(2, 1).put(3, ByteUtils.booleanToByte(enabled));
    }

    public Response getResponse() {
        return (Response) result;
    }

    @Override
    protected CommandResult newResult() {
        return new Response();
    }

    @Override
    protected int getValueLength() {
        return 1;
    }

    /**
     * The value is the single byte at index 3; getValueLength ensures the reply holds it.
     */
    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ((Response) result).enabled = ByteUtils.byteToBoolean(reply.get(3));
    }
}
