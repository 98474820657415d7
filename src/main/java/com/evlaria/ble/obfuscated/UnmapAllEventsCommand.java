/*
 * A request with a fixed three-byte payload aimed at one characteristic. The payload is set only
 * by buildCommandData, and any error simply marks the request done.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnmapAllEventsCommand extends BleRequest {
    @Override
    public String getName() {
        return "unmapAllEvents";
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public String getCharacteristicUUID() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public void buildCommandData() {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 2);
        buffer.put(1, (byte) 11);
        buffer.put(2, (byte) 48);
        this.payload = buffer.array();
    }

    @Override
    public void onError(int errorCode) {
        // The error code is not inspected; every failure ends the request the same way.
        this.done = true;
    }
}
