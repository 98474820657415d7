package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Reads the streaming heartbeat interval in seconds: command 9, sub-command 2 (chosen), u16.
 */
public class GetHeartbeatIntervalRequest extends ConfigRequest {
    public static class Response extends CommandResult {
        public int heartbeatInterval;
    }

    public GetHeartbeatIntervalRequest() {
        super(9, 2);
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
        return 2;
    }

    /**
     * Read unsigned, so intervals run from 0 to 65535 seconds instead of turning negative above
     * 32767.
     */
    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ((Response) result).heartbeatInterval = ByteUtils.shortToUnsignedInt(reply.getShort(3));
    }
}
