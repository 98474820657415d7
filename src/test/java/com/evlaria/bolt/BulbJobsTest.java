package com.evlaria.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.stubs.device.StandInBulb;
import com.evlaria.stubs.device.StandInDevices;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bulb jobs through the bulb SDK's entry (BoltAdapter, BoltDevice) against a stand-in bulb. */
@RunWith(RobolectricTestRunner.class)
public class BulbJobsTest {
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final BoltDeviceActionCallback done = (device, result, values) -> results.add(result);
    private StandInBulb bulb;
    private BoltDevice device;

    private Object next() throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object o = results.poll(10, TimeUnit.MILLISECONDS);
            if (o != null) {
                return o;
            }
        }
        throw new AssertionError("no result");
    }

    @Before
    public void findAndPrepare() throws Exception {
        // The SDK's adapter is a process-wide singleton; each test runs in a fresh application.
        java.lang.reflect.Field instance = BoltAdapter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BoltAdapter.devices.clear();
        StandInDevices.start(RuntimeEnvironment.getApplication());
        bulb = StandInDevices.bulb;
        BoltSetup.setApplicationContext(RuntimeEnvironment.getApplication());
        BoltAdapter adapter = BoltAdapter.getBoltAdapter();
        adapter.setCallback(new BoltAdapterCallback() {
            @Override public void onDiscovered(BoltDevice d, int rssi) { results.add(d); }
            @Override public void onDidStopScanningUnexpectedly() { }
            @Override public void onBluetoothStateChanged(int state) { }
        });
        assertTrue(adapter.startScan());
        device = (BoltDevice) next();
        adapter.stopScan();
        results.clear();
        assertTrue(device.connect(done));
        assertEquals(BoltDeviceActionResult.SUCCESS, next());
        assertTrue(device.prepare(done));
        assertEquals(BoltDeviceActionResult.SUCCESS, next());
    }

    @After
    public void switchOff() {
        StandInDevices.stop();
    }

    @Test
    public void blinkGroupAndPasscode() throws InterruptedException {
        device.setRGBColor(new RGB((short) 255, (short) 0, (short) 0), (byte) 80, true, done);
        assertEquals(BoltDeviceActionResult.SUCCESS, next());
        device.assignGroup((byte) 7, done);
        assertEquals(BoltDeviceActionResult.SUCCESS, next());
        device.setPasscode(new byte[] {0x12, 0x34}, done);
        assertEquals(BoltDeviceActionResult.SUCCESS, next());

        assertEquals("255,0,0,80", bulb.getColour());
        assertEquals(Arrays.asList((byte) 7), bulb.getGroups());
        assertArrayEquals(Arrays.copyOf(new byte[] {0x12, 0x34}, 16), bulb.getPasscode());
    }

    @Test
    public void firmwareUpdate() throws InterruptedException {
        byte[] image = new byte[32 * 16];
        image[4] = (byte) (37 << 1 | 1);
        image[6] = (byte) (image.length / 4);
        device.updateFirmware(image, BoltOADMode.ImageB, false, (d, percent) -> { }, done);
        assertEquals(BoltDeviceActionResult.SUCCESS, next());
        assertEquals("0.0.37", bulb.getFirmwareVersion());
    }
}
