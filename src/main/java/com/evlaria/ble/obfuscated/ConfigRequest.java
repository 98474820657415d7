package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the GET and SET requests on the configuration characteristic, after GetCommandIdRequest
 * and GroupIdRequest: a request is [1 = GET | 2 = SET, command, sub-command, value], a GET reply
 * [3, command, sub-command, value], little-endian. status is 0 for a good reply, 1 for one too
 * short for its value, 2 for another opcode or command. A SET has no reply and ends with its write.
 *
 * The app's code gives no ids for these settings; each subclass's ids are chosen there.
 */
public abstract class ConfigRequest extends BleRequest {
    public static final String CONFIG_CHARACTERISTIC = "3dda0002-957f-7d4a-34a6-74696673696d";

    protected byte command;
    protected byte subCommand;
    protected CommandResult result;

    protected ConfigRequest(int command, int subCommand) {
        this.command = (byte) command;
        this.subCommand = (byte) subCommand;
    }

    @Override
    public String getCharacteristicUUID() {
        return CONFIG_CHARACTERISTIC;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public CommandResult getResult() {
        return result;
    }

    /**
     * Builds the frame with room for valueBytes bytes of value from index 3.
     */
    protected ByteBuffer build(int header, int valueBytes) {
        ByteBuffer buffer = ByteBuffer.allocate(3 + valueBytes).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) header);
        buffer.put(1, command);
        buffer.put(2, subCommand);
        payload = buffer.array();
        return buffer;
    }

    public void buildRequest() {
        build(1, 0);
    }

    protected CommandResult newResult() {
        return new CommandResult();
    }

    /**
     * The number of value bytes that a GET reply carries.
     */
    protected int getValueLength() {
        return 0;
    }

    /**
     * Reads the value from index 3 of a checked reply.
     */
    protected void readValue(CommandResult result, ByteBuffer reply) {
    }

    @Override
    public void onResponse(String characteristicUUID, byte[] data) {
        CommandResult parsed = newResult();
        parsed.status = checkOpcodeAndSubcode(data, (byte) 3, command);
        if (parsed.status == 0 && (data.length < 3 || data[2] != subCommand)) {
            parsed.status = 2;
        }
        if (parsed.status == 0) {
            if (data.length < 3 + getValueLength()) {
                parsed.status = 1;
            } else {
                readValue(parsed, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
        result = parsed;
        done = true;
    }

    @Override
    public void onError(int code) {
        if (payload != null && payload[0] == 2) {
            done = true;
        }
    }
}
