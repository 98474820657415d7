package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Maps or unmaps one event in the custom-mode family (2, 11, action): the app unmaps all
 * with action 0x30; 0x31 unmaps one event [event] and 0x32 maps an event to an animation [event,
 * animation, five parameters] (both chosen).
 */
public class EventMappingRequest extends ConfigRequest {
    public EventMappingRequest() {
        super(11, 0x31);
    }

    public void setUnmap(short eventId) {
        subCommand = 0x31;
        build(2, 1).put(3, ByteUtils.shortToByte(eventId));
    }

    public void setMapping(short[] values) {
        subCommand = 0x32;
        ByteBuffer buffer = build(2, values.length);
        for (int i = 0; i < values.length; i++) {
            buffer.put(3 + i, ByteUtils.shortToByte(values[i]));
        }
    }
}
