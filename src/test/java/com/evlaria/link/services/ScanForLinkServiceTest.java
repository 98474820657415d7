package com.evlaria.link.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.evlaria.ble.obfuscated.BleScanner;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.ShineAdapter;
import com.evlaria.link.Singletons;
import com.evlaria.link.models.CheckedButton;
import com.evlaria.stubs.device.StandInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The link screen's scan finds Flash buttons through the SDK and announces each one. */
@RunWith(RobolectricTestRunner.class)
public class ScanForLinkServiceTest {

    @Test
    public void aFlashButtonIsKeptAndAnnouncedAndATrackerOnlyNoted() throws Exception {
        // Reset so the scan service and the SDK classes beneath it are rebuilt with this test's
        // application and Bluetooth state.
        Singletons.reset(ScanForLinkService.class, ShineAdapter.class, BleScanner.class);
        Application app = RuntimeEnvironment.getApplication();
        // the manifest's normal-level permissions, granted at install on a phone
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The adapter must be on before startScan, which comes after.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // ButtonService sets the SDK up before any screen scans
        SDKSetting.setUp(app, "user@company.example");
        StandInButton flash = new StandInButton("AA:BB:CC:DD:EE:01", "F0SCAN1", "FL.2.1", "FL2.2.8r");
        StandInButton tracker = new StandInButton("AA:BB:CC:DD:EE:02", "S2TRACK", "S2", "S2.0.1");
        flash.powerOn();
        tracker.powerOn();
        ScanForLinkService scan = ScanForLinkService.getInstance(app);
        scan.startScan();

        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        // Runs until both the tracker flag and a discovery broadcast appear, at most 1000 rounds.
        // Each round sleeps 30 ms of real time and then idles the main looper, about 30 s in all.
        for (int i = 0; i < 1000 && !(scan.isS2BMWFound() && sent.stream().anyMatch(s -> "button_discovered".equals(s.getAction()))); i++) {
            Thread.sleep(30);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        scan.stopScan(false);
        flash.powerOff();
        tracker.powerOff();

        assertTrue(scan.isS2BMWFound());
        // Exactly one entry: the tracker is noted but never added.
        assertEquals(1, scan.getScannedButtonDeviceList().size());
        Intent found = sent.stream().filter(s -> "button_discovered".equals(s.getAction())).findFirst().get();
        CheckedButton button = Parcels.unwrap(found.getParcelableExtra("scanned_button"));
        assertEquals("F0SCAN1", button.getSerial());
        assertFalse(scan.getScannedButtonDeviceList().containsKey("S2TRACK"));
    }
}
