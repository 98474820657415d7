package com.evlaria.ble.shine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.evlaria.ble.obfuscated.BleScanner;
import com.evlaria.ble.obfuscated.DeviceInfoRequest;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.setting.flashlink.FlashButtonMode;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;
import com.evlaria.stubs.device.StandInButton;
import com.evlaria.stubs.device.StandInDevices;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The button jobs through the button SDK's entry (ShineAdapter, ShineDevice, ShineProfile) against a stand-in button. */
@RunWith(RobolectricTestRunner.class)
public class ButtonJobsTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final ShineProfile.ConfigurationCallback done = (id, result, properties) -> events.add(new Object[] {id, result, properties});
    private StandInButton button;
    private ShineProfile profile;

    private Object next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Object o = events.poll(5, TimeUnit.MILLISECONDS);
            if (o != null) {
                return o;
            }
        }
        throw new AssertionError("nothing came");
    }

    private Hashtable<ShineProperty, Object> succeeded() throws InterruptedException {
        Object[] r = (Object[]) next();
        assertEquals(r[0] + " " + r[1], ShineProfile.ActionResult.SUCCEEDED, r[1]);
        @SuppressWarnings("unchecked")
        Hashtable<ShineProperty, Object> p = (Hashtable<ShineProperty, Object>) r[2];
        return p;
    }

    @Before
    public void findAndConnect() throws Exception {
        // The SDK's adapter and scanner are process-wide singletons; each test runs in a fresh application.
        for (Class<?> singleton : new Class<?>[] {ShineAdapter.class, BleScanner.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        StandInDevices.start(RuntimeEnvironment.getApplication());
        button = StandInDevices.button;
        SDKSetting.setUp(RuntimeEnvironment.getApplication(), "user");
        ShineAdapter adapter = ShineAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        ShineAdapter.ShineScanCallback scan = new ShineAdapter.ShineScanCallback() {
            @Override public void onScanResult(ShineDevice device, int rssi) { events.add(device); }
            @Override public void onScanFailed(ShineAdapter.ScanFailedErrorCode code) { events.add(code); }
        };
        adapter.startScanning(scan);
        ShineDevice device = (ShineDevice) next();
        adapter.stopScanning(scan);
        events.clear();
        assertEquals("FL00000001", device.getSerialNumber());
        profile = device.connectProfile(RuntimeEnvironment.getApplication(), false, (p, state) -> events.add(state));
        assertEquals(ShineProfile.State.CONNECTED, next());
        assertEquals("FL2.2.8r", profile.getFirmwareVersion());
    }

    @After
    public void switchOff() {
        StandInDevices.stop();
    }

    @Test
    public void linkInAModeAndMapAGesture() throws InterruptedException {
        profile.activate(done);
        succeeded();
        profile.playAnimation(done);
        succeeded();
        profile.setConnectionParameters(new ShineConnectionParameters(15.0, 0, 720), done);
        succeeded();
        profile.getConnectionParameters(done);
        assertEquals(15.0, ((ShineConnectionParameters) succeeded().get(ShineProperty.CONNECTION_PARAMETERS)).mConnectionInterval, 0.01);
        profile.setFlashButtonMode(FlashButtonMode.MUSIC, done);
        succeeded();
        profile.getFlashButtonMode(done);
        assertEquals(FlashButtonMode.MUSIC.getId(), succeeded().get(ShineProperty.FLASH_BUTTON_MODE));
        profile.mapEventAnimations(new ShineEventAnimationMapping[] {
                new ShineEventAnimationMapping((short) 19, (short) 6, (short) 1, (short) 12, (short) 3, (short) 12, (short) 0)}, done);
        succeeded();
        assertTrue(button.isActivated());
        assertEquals(1, button.getAnimationsPlayed());
        assertArrayEquals(new byte[] {2, 11, 0x32, 19, 6, 1, 12, 3, 12, 0}, button.getMappings().get((byte) 19));
    }

    @Test
    public void streamedPressesAndTheButtonGoingAway() throws InterruptedException {
        profile.streamUserInputEvents(new ShineProfile.StreamingCallback() {
            @Override public void onStreamingStarted(ShineProfile.ActionResult result) { events.add(result); }
            @Override public void onStreamingButtonEvent(int code) { events.add(code); }
            @Override public void onStreamingStopped(ShineProfile.ActionResult result) { }
            @Override public void onHeartbeatReceived() { }
        });
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, next());
        button.press(21);
        assertEquals(21, next());

        button.powerOff();
        assertEquals(ShineProfile.State.CLOSED, next());
    }

    @Test
    public void wristFlickAndClock() throws InterruptedException {
        profile.setWristFlickState(true, done);
        succeeded();
        profile.getWristFlickState(done);
        assertEquals(true, succeeded().get(ShineProperty.WRIST_FLICK_STATE));

        DeviceInfoRequest.Session session = new DeviceInfoRequest.Session();
        session.mShineConfiguration = new ShineConfiguration();
        session.mShineConfiguration.mClockState = 2;
        session.mShineConfiguration.mGoalValue = 8000;
        session.mTimestamp = 1700000000L;
        profile.setDeviceConfiguration(session, done);
        succeeded();
        profile.getDeviceConfiguration(done);
        ConfigurationSession read = (ConfigurationSession) succeeded().get(ShineProperty.SHINE_CONFIGURATION_SESSION);
        assertEquals(2, read.mShineConfiguration.mClockState);
        assertEquals(8000, read.mShineConfiguration.mGoalValue);
        assertEquals(90, read.mShineConfiguration.mBatteryLevel);
        assertTrue(read.mTimestamp >= 1700000000L);
    }

    @Test
    public void firmwareUpdate() throws InterruptedException {
        byte[] image = new byte[300];
        System.arraycopy("FL2.2.9r".getBytes(), 0, image, 100, 8);
        profile.ota(image, new ShineProfile.OTACallback() {
            @Override public void onOTACompleted(ShineProfile.ActionResult result) { events.add(result); }
            @Override public void onOTAProgressChanged(float progress) { }
        });
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, next());
        assertEquals(ShineProfile.State.CLOSED, next());
        assertEquals("FL2.2.9r", button.getFirmwareVersion());
    }

    @Test
    public void activitySync() throws InterruptedException {
        button.addActivityMinute(40, 3);
        button.addActivityMinute(75, 5);
        List<Activity> read = new ArrayList<>();
        profile.sync(new ShineProfile.SyncCallback() {
            @Override public void onSyncDataRead(SyncResult result, Bundle extra, MutableBoolean stop) { read.addAll(result.mActivities); }
            @Override public void onSyncCompleted(ShineProfile.ActionResult result) { events.add(result); }
        });
        assertEquals(ShineProfile.ActionResult.SUCCEEDED, next());
        assertEquals(2, read.size());
        assertEquals(75, read.get(1).mSteps);
    }

    @Test
    public void aButtonThatDoesNotAnswerTimesOut() throws InterruptedException {
        button.setMute(true);
        profile.getFlashButtonMode(done);
        assertEquals(ShineProfile.ActionResult.TIMED_OUT, ((Object[]) next())[1]);
    }
}
