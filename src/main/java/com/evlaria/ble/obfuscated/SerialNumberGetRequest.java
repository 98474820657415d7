package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Reads the serial number state: command 12, sub-command 1 (chosen); the reply value is [device
 * error, verified]. A reply that cannot be read counts as a device error, so errorCode is then the
 * status.
 */
public class SerialNumberGetRequest extends ConfigRequest {
    public static class Result extends CommandResult {
        public boolean verified;
    }

    public SerialNumberGetRequest() {
        super(12, 1);
    }

    public void buildPayload() {
        buildRequest();
    }

    public Result readResult() {
        return (Result) result;
    }

    @Override
    protected CommandResult newResult() {
        return new Result();
    }

    @Override
    protected int getValueLength() {
        return 2;
    }

    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        // These are absolute indexes. Byte 3 holds the device's error code and byte 4 the verified
        // flag.
        result.errorCode = reply.get(3);
        ((Result) result).verified = ByteUtils.byteToBoolean(reply.get(4));
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        // A nonzero status, such as from an unreadable reply, then overwrites errorCode. Callers
        // need check only errorCode.
        super.onResponse(characteristicUUID, data);
        if (result.status != 0) {
            result.errorCode = result.status;
        }
    }
}
