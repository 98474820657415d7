package com.evlaria.stubs.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in devices (the real button and bulb can't be had here) for a run of the app
 * under Robolectric: the phone's Bluetooth on with its permissions granted and its HID host, and one
 * button and one bulb switched on in range.
 */
public final class StandInDevices {
    public static StandInButton button;
    public static StandInBulb bulb;

    private StandInDevices() {
    }

    public static synchronized void start(Application application) {
        stop();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        button = new StandInButton("F0:0D:00:00:00:01", "FL00000001", "FL.2.1", "FL2.2.8r");
        bulb = new StandInBulb("B0:17:00:00:00:01", 36);
        StandInHidHost hidHost = new StandInHidHost(application);
        hidHost.add(button);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HID_HOST, hidHost);
        button.powerOn();
        bulb.powerOn();
    }

    /** Switches both off, as at the end of a run. */
    public static synchronized void stop() {
        if (button != null) {
            button.powerOff();
            bulb.powerOff();
        }
    }

    /**
     * Lets the main looper, on which the app and the stand-ins answer, run in 20 ms steps until the
     * condition holds, for at most the given number of steps.
     */
    public static void until(int steps, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < steps && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(3000, condition);
    }
}
