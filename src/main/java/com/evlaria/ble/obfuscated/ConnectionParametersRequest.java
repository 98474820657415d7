package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ShineConnectionParameters;

import java.nio.ByteBuffer;

/**
 * Reads or writes the connection parameters the device asks for: command 5, sub-command 1
 * (chosen), value [interval LE16 in 1.25 ms, latency LE16, supervision timeout LE16 in 10 ms], the
 * units of the BLE link layer.
 */
public class ConnectionParametersRequest extends ConfigRequest {
    public static class Response extends CommandResult {
        public ShineConnectionParameters parameters;
    }

    public ConnectionParametersRequest() {
        super(5, 1);
    }

    public void setParameters(ShineConnectionParameters parameters) {
        ByteBuffer buffer = build(2, 6);
        // Milliseconds become 1.25 ms units, rounded: 30 ms is sent as 24. The short cast keeps
        // the low 16 bits.
        buffer.putShort(3, (short) Math.round(parameters.mConnectionInterval / 1.25));
        buffer.putShort(5, (short) parameters.mConnectionLatency);
        // The cast drops the remainder: 4005 ms is sent as 400 and read back as 4000 ms.
        buffer.putShort(7, (short) (parameters.mSupervisionTimeout / 10));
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
        return 6;
    }

    /**
     * Fields are read unsigned and scaled back: interval 24 reads as 30.0 ms, and timeout 400 as
     * 4000 ms.
     */
    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ((Response) result).parameters = new ShineConnectionParameters(
                ByteUtils.shortToUnsignedInt(reply.getShort(3)) * 1.25,
                ByteUtils.shortToUnsignedInt(reply.getShort(5)),
                ByteUtils.shortToUnsignedInt(reply.getShort(7)) * 10);
    }
}
