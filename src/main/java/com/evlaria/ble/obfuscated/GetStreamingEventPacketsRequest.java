package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Reads how many event packets the device has mapped for streaming: command 9, sub-command 1
 * (chosen), one byte.
 */
public class GetStreamingEventPacketsRequest extends ConfigRequest {
    public static class Response extends CommandResult {
        public short numberOfMappedEventPackets;
    }

    public GetStreamingEventPacketsRequest() {
        super(9, 1);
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
     * Read unsigned into a short, from 0 to 255.
     */
    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ((Response) result).numberOfMappedEventPackets = ByteUtils.byteToUnsignedShort(reply.get(3));
    }
}
