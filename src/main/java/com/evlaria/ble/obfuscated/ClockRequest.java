package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.controller.ConfigurationSession;

import java.nio.ByteBuffer;

/**
 * Writes the device configuration with its clock: command 4, sub-command 2 (chosen), value [clock
 * state, triple tap, activity tagging, goal LE32, time LE32, partial second LE16, time zone offset
 * LE16]. mClockState is kept for the firmware check (2 needs a newer firmware).
 */
public class ClockRequest extends ConfigRequest {
    public int mClockState;

    public ClockRequest() {
        super(4, 2);
    }

    public void setConfiguration(ConfigurationSession session) {
        ShineConfiguration configuration = session.mShineConfiguration;
        mClockState = configuration.mClockState;
        // There are 15 value bytes at indices 3 to 17: three state bytes, goal 4, time 4, partial
        // second 2 and zone offset 2.
        ByteBuffer buffer = build(2, 15);
        buffer.put(3, configuration.mClockState);
        buffer.put(4, configuration.mTripleTapState);
        buffer.put(5, configuration.mActivityTaggingState);
        // The goal and the timestamp are cast to int, so only their low 32 bits are sent.
        buffer.putInt(6, (int) configuration.mGoalValue);
        buffer.putInt(10, (int) session.mTimestamp);
        // The short cast keeps only the low 16 bits of the partial second.
        buffer.putShort(14, (short) session.mPartialSecond);
        buffer.putShort(16, session.mTimeZoneOffset);
    }
}
