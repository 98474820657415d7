package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Reads or writes the flash-button mode: command 8, sub-command 1 (chosen), one byte, the
 * FlashButtonMode id.
 */
public class ButtonConfigRequest extends ConfigRequest {
    public static class Response extends CommandResult {
        public int mode;
    }

    public ButtonConfigRequest() {
        super(8, 1);
    }

    public void setMode(int mode) {
        // A SET with one value byte at index 3; only the low eight bits of mode are sent.
        build(2, 1).put(3, (byte) mode);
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
     * The mode is read unsigned, so it runs from 0 to 255.
     */
    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ((Response) result).mode = reply.get(3) & 0xff;
    }
}
