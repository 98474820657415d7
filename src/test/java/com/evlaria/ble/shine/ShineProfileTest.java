package com.evlaria.ble.shine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evlaria.ble.shine.controller.ConfigurationSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The profile's GATT transport and the requests that SyncProfile runs through it. */
@RunWith(RobolectricTestRunner.class)
public class ShineProfileTest {
    private final List<Object[]> results = new ArrayList<>();
    /**
     * Every callback is kept in arrival order; last() reads the newest.
     */
    private final ShineProfile.ConfigurationCallback callback = (id, result, properties) -> results.add(new Object[]{id, result, properties});

    private Object[] last() {
        return results.get(results.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private Object property(ShineProperty key) {
        return ((Hashtable<ShineProperty, Object>) last()[2]).get(key);
    }

    @Test
    public void requestsGoOutOneAtATimeAndTheirRepliesAreRead() {
        TestLink link = new TestLink();
        // TestLink's constructor already drove the connection, so CONNECTED is the first state
        // reported.
        assertEquals(ShineProfile.State.CONNECTED, link.states.get(0));

        link.profile.getFlashButtonMode(callback);
        link.profile.getDeviceConfiguration(callback);
        // Two requests are queued but only one is written; the next waits for this one's reply.
        TestLink.idle();
        assertEquals(1, link.writes.size());
        assertArrayEquals(new byte[]{1, 8, 1}, link.lastWrite());

        // A reply starts with 3 and echoes the two bytes after the request's leading 1; the rest
        // is the value.
        link.reply(TestLink.CONFIG, 3, 8, 1, 2);
        assertEquals(ActionID.GET_FLASH_BUTTON_MODE, last()[0]);
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);
        assertEquals(2, property(ShineProperty.FLASH_BUTTON_MODE));
        // The queued request goes out only once the first reply has been consumed.
        assertArrayEquals(new byte[]{1, 4, 1}, link.lastWrite());

        // battery 87, clock 2, triple tap 1, tagging 0, goal 1000, time 1500000000, zone -60
        link.reply(TestLink.CONFIG, 3, 4, 1, 87, 2, 1, 0, 0xE8, 3, 0, 0, 0x00, 0x2F, 0x68, 0x59, 0xC4, 0xFF);
        // Multi-byte fields are little-endian: goal E8 03 00 00 = 1000, time 0x59682F00 =
        // 1500000000, zone 0xFFC4 as a signed short = -60.
        ConfigurationSession session = (ConfigurationSession) property(ShineProperty.SHINE_CONFIGURATION_SESSION);
        assertEquals(87, session.mShineConfiguration.mBatteryLevel);
        assertEquals(2, session.mShineConfiguration.mClockState);
        assertEquals(1000, session.mShineConfiguration.mGoalValue);
        assertEquals(1500000000L, session.mTimestamp);
        assertEquals(-60, session.mTimeZoneOffset);

        link.profile.getConnectionParameters(callback);
        link.profile.getStreamingConfiguration(callback);
        TestLink.idle();
        // Device units: interval 12 × 1.25 ms = 15.0 ms, latency 0, supervision timeout 72 × 10 ms
        // = 720 ms.
        link.reply(TestLink.CONFIG, 3, 5, 1, 12, 0, 0, 0, 72, 0);
        ShineConnectionParameters parameters = (ShineConnectionParameters) property(ShineProperty.CONNECTION_PARAMETERS);
        assertEquals(15.0, parameters.mConnectionInterval, 0.001);
        assertEquals(720, parameters.mSupervisionTimeout);
        // The streaming request is written only after the connection-parameters reply.
        assertArrayEquals(new byte[]{1, 9, 1}, link.lastWrite());
        // Streaming configuration takes two requests: sub-command 1 gives the packet count, and 2
        // gives the heartbeat interval (60, 0 = 60).
        link.reply(TestLink.CONFIG, 3, 9, 1, 4);
        assertArrayEquals(new byte[]{1, 9, 2}, link.lastWrite());
        link.reply(TestLink.CONFIG, 3, 9, 2, 60, 0);
        ShineStreamingConfiguration streaming = (ShineStreamingConfiguration) property(ShineProperty.STREAMING_CONFIGURATION);
        assertEquals(4, streaming.mNumberOfMappedEventPackets);
        assertEquals(60, streaming.mConnectionHeartbeatInterval);
    }

    @Test
    public void settingsAreWrittenInDeviceUnitsAndEndWithTheWrite() {
        TestLink link = new TestLink();
        link.profile.setConnectionParameters(new ShineConnectionParameters(15.0, 0, 720), callback);
        TestLink.idle();
        // The set command (2) carries the same device units as the reply: 15.0 ms becomes 12 and
        // 720 ms becomes 72.
        assertArrayEquals(new byte[]{2, 5, 1, 12, 0, 0, 0, 72, 0}, link.lastWrite());
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);

        TestSession session = new TestSession();
        session.mShineConfiguration = new ShineConfiguration();
        session.mShineConfiguration.mClockState = 2;
        session.mShineConfiguration.mTripleTapState = 1;
        session.mTimestamp = 1500000000L;
        session.mTimeZoneOffset = 420;
        link.profile.setDeviceConfiguration(session, callback);
        TestLink.idle();
        // Timestamp 1500000000 goes out as 00 2F 68 59, and the offset 420 goes last as A4 01.
        assertArrayEquals(new byte[]{2, 4, 2, 2, 1, -1, 0, 0, 0, 0, 0x00, 0x2F, 0x68, 0x59, 0, 0, (byte) 0xA4, 1}, link.lastWrite());
        assertEquals(ActionID.SET_CONFIGURATION, last()[0]);
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);

        // one write per mapping, in order
        link.writes.clear();
        link.profile.mapEventAnimations(new ShineEventAnimationMapping[]{
                new ShineEventAnimationMapping((short) 19, (short) 6, (short) 1, (short) 12, (short) 3, (short) 12, (short) 0),
                new ShineEventAnimationMapping((short) 12, (short) 9, (short) 1, (short) 12, (short) 3, (short) 12, (short) 0)}, callback);
        TestLink.idle();
        assertEquals(2, link.writes.size());
        // Each mapping is sent as 2, 11, 0x32 followed by its seven shorts, one byte each; only
        // the last write's callback is checked.
        assertArrayEquals(new byte[]{2, 11, 0x32, 19, 6, 1, 12, 3, 12, 0}, link.writes.get(0));
        assertArrayEquals(new byte[]{2, 11, 0x32, 12, 9, 1, 12, 3, 12, 0}, link.writes.get(1));
        assertEquals(ActionID.MAP_EVENT_ANIMATION, last()[0]);
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);
    }

    private static class TestSession extends ConfigurationSession {
    }

    @Test
    public void aReplyToAnotherCommandFailsTheAction() {
        TestLink link = new TestLink();
        link.profile.getFlashButtonMode(callback);
        TestLink.idle();
        // The echo is 8, 2 instead of 8, 1, so the reply is not taken as this request's answer.
        link.reply(TestLink.CONFIG, 3, 8, 2, 2);
        assertEquals(ShineProfile.ActionResult.FAILED, last()[1]);
        assertTrue(((Hashtable<?, ?>) last()[2]).isEmpty());
    }

    @Test
    public void aCustomCommandWaitsForItsReplyAndFailsOnAnEmptyOne() {
        TestLink link = new TestLink();
        link.profile.executeCustomCommand(new byte[]{1, 7, 9}, TestLink.CONFIG, 1000, true, null, callback);
        TestLink.idle();
        assertArrayEquals(new byte[]{1, 7, 9}, link.lastWrite());
        // No result until the reply arrives on the given characteristic.
        assertTrue(results.isEmpty());
        link.reply(TestLink.CONFIG, 3, 7, 9, 1);
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);

        link.profile.executeCustomCommand(new byte[]{1, 7, 9}, TestLink.CONFIG, 1000, true, null, callback);
        TestLink.idle();
        // An empty notification fails the command.
        link.reply(TestLink.CONFIG);
        assertEquals(ShineProfile.ActionResult.FAILED, last()[1]);
    }

    @Test
    public void streamingRunsBesideOtherActionsUntilInterrupted() {
        TestLink link = new TestLink();
        List<String> events = new ArrayList<>();
        link.profile.streamUserInputEvents(new ShineProfile.StreamingCallback() {
            public void onStreamingStarted(ShineProfile.ActionResult result) {
                events.add("started " + result);
            }

            public void onStreamingButtonEvent(int code) {
                events.add("press " + code);
            }

            public void onStreamingStopped(ShineProfile.ActionResult result) {
                events.add("stopped " + result);
            }

            public void onHeartbeatReceived() {
                events.add("heartbeat");
            }
        });
        TestLink.idle();
        // The last byte 1 starts streaming; interrupting writes the same command with 0.
        assertArrayEquals(new byte[]{2, 9, 3, 1}, link.lastWrite());
        assertTrue(link.profile.isStreaming());

        // A notification starting with 4 carries a button code (19); a lone 5 is a heartbeat.
        link.reply(TestLink.CONFIG, 4, 19);
        link.reply(TestLink.CONFIG, 5);
        // Another action runs and completes while streaming stays active.
        link.profile.startButtonAnimation((short) 6, (short) 1, callback);
        TestLink.idle();
        assertArrayEquals(new byte[]{2, -15, 6, 6, 1}, link.lastWrite());
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, last()[1]);
        assertTrue(link.profile.getCurrentActions().contains(ActionID.STREAM_USER_INPUT_EVENTS));

        link.profile.interrupt(ActionID.STREAM_USER_INPUT_EVENTS);
        TestLink.idle();
        assertArrayEquals(new byte[]{2, 9, 3, 0}, link.lastWrite());
        assertFalse(link.profile.isStreaming());
        assertTrue(link.profile.getCurrentActions().isEmpty());
        assertEquals(List.of("started SUCCEEDED", "press 19", "heartbeat", "stopped INTERRUPTED"), events);
    }

    @Test
    public void rssiIsReadFromTheLinkAndCloseInterruptsWhatRunsAndRefusesTheRest() {
        TestLink link = new TestLink();
        // RSSI comes from the GATT read, not from a notification.
        shadowOf(link.gatt).setRssi(-61);
        link.profile.readRssi(callback);
        TestLink.idle();
        assertEquals(-61, property(ShineProperty.RSSI));

        link.profile.getFlashButtonMode(callback);
        TestLink.idle();
        // The flash-mode request is still waiting for its reply, so close reports it as
        // INTERRUPTED.
        link.profile.close();
        TestLink.idle();
        assertEquals(ShineProfile.ActionResult.INTERRUPTED, last()[1]);
        assertEquals(ShineProfile.State.CLOSED, link.profile.getState());
        // No state is reported between CONNECTED and CLOSED.
        assertEquals(List.of(ShineProfile.State.CONNECTED, ShineProfile.State.CLOSED), link.states);

        // once closed, a request is refused at once, with no callback to come
        int before = results.size();
        assertFalse(link.profile.activate(callback));
        TestLink.idle();
        assertEquals(before, results.size());
    }
}
