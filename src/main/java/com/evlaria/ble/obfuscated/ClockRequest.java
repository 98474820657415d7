package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.controller.ConfigurationSession;

import java.nio.ByteBuffer;

/**
 * Writes the clock and the triple tap state with the time: command 4, sub-command 2 (chosen),
 * value [clock state, triple tap, time LE32, partial second LE16, time zone offset LE16]; a state
 * of -1 leaves that setting as it is. mClockState is kept for the firmware check (2 needs a newer
 * firmware).
 */
public class ClockRequest extends ConfigRequest {
    public int mClockState;

    public ClockRequest() {
        super(4, 2);
    }

    public void setConfiguration(ConfigurationSession session) {
        ShineConfiguration configuration = session.mShineConfiguration;
        mClockState = configuration.mClockState;
        ByteBuffer buffer = build(2, 10);
        buffer.put(3, configuration.mClockState);
        buffer.put(4, configuration.mTripleTapState);
        buffer.putInt(5, (int) session.mTimestamp);
        buffer.putShort(9, (short) session.mPartialSecond);
        buffer.putShort(11, session.mTimeZoneOffset);
    }
}
