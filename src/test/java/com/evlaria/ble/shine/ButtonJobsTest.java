package com.evlaria.ble.shine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;
import com.evlaria.stubs.device.StandInButton;
import com.evlaria.stubs.device.StandInDevices;

import java.time.Duration;
import java.util.ArrayList;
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

/**
 * Button jobs whose entry is the button SDK itself, against the stand-in button: the activity sync
 * (ShineProfile.sync; the app queues no sync of its own) and a button that does not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonJobsTest {
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Packs id, result and properties into one Object[], so a test reads the result at index 1.
     */
    private final ShineProfile.ConfigurationCallback done = (id, result, properties) -> events.add(new Object[] {id, result, properties});
    private StandInButton button;
    private ShineProfile profile;

    private Object next() throws InterruptedException {
        // Each round runs the paused main looper 20 ms ahead so the SDK's posted work and timers
        // run, then waits 5 ms for an event. 1000 rounds allow 20 s of looper time before failing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Object o = events.poll(5, TimeUnit.MILLISECONDS);
            if (o != null) {
                return o;
            }
        }
        throw new AssertionError("nothing came");
    }

    @Before
    public void findAndConnect() throws Exception {
        // Cleared first, since the SDK's process-wide state still holds the previous test's
        // application.
        ButtonSdkState.reset();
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
        // Drops anything the scan added before it stopped, so next() sees only connection states.
        events.clear();
        assertEquals("FL00000001", device.getSerialNumber());
        profile = device.connectProfile(RuntimeEnvironment.getApplication(), false, (p, state) -> events.add(state));
        // The first state reported after connectProfile must be CONNECTED.
        assertEquals(ShineProfile.State.CONNECTED, next());
    }

    @After
    public void switchOff() {
        StandInDevices.stop();
        ButtonSdkState.reset();
    }

    @Test
    public void activitySync() throws InterruptedException {
        // The first argument is the step count: the second minute added reads back second, with 75
        // steps.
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
        // A muted button never replies, so the request ends by the SDK's timeout, which the looper
        // time in next() lets elapse.
        button.setMute(true);
        profile.getFlashButtonMode(done);
        assertEquals(ShineProfile.ActionResult.TIMED_OUT, ((Object[]) next())[1]);
    }
}
