package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.controller.ConfigurationSession;

import java.nio.ByteBuffer;

/**
 * Reads the device configuration: command 4, sub-command 1 (chosen). The reply value is [battery,
 * clock state, triple tap, activity tagging, goal LE32, device time LE32, time zone offset LE16],
 * the layout that ClockRequest writes back.
 */
public class DeviceInfoRequest extends ConfigRequest {
    public static class Session extends ConfigurationSession {
    }

    public static class Response extends CommandResult {
        public ConfigurationSession session;
    }

    public DeviceInfoRequest() {
        super(4, 1);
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
        // 1 battery + 3 state bytes + goal 4 + time 4 + zone 2 = 14 value bytes, at indices 3 to
        // 16.
        return 14;
    }

    @Override
    protected void readValue(CommandResult result, ByteBuffer reply) {
        ShineConfiguration configuration = new ShineConfiguration();
        configuration.mBatteryLevel = ByteUtils.byteToUnsignedShort(reply.get(3));
        // State bytes are kept as signed bytes, the same form that ClockRequest writes back.
        configuration.mClockState = reply.get(4);
        configuration.mTripleTapState = reply.get(5);
        configuration.mActivityTaggingState = reply.get(6);
        // The u32 is read into a long, so 0xFFFFFFFF gives 4294967295 rather than -1.
        configuration.mGoalValue = ByteUtils.intToUnsignedLong(reply.getInt(7));
        // The reply has no partial second, so the session's partial second keeps its default.
        Session session = new Session();
        session.mShineConfiguration = configuration;
        session.mTimestamp = ByteUtils.intToUnsignedLong(reply.getInt(11));
        // The time zone offset stays a signed short, so negative offsets keep their sign.
        session.mTimeZoneOffset = reply.getShort(15);
        ((Response) result).session = session;
    }
}
