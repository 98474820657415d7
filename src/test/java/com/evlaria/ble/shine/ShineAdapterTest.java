package com.evlaria.ble.shine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Scanning: only advertisements of the sync service become buttons. */
@RunWith(RobolectricTestRunner.class)
public class ShineAdapterTest {
    @Test
    public void aForeignAdvertisementIsFilteredOut() {
        // the SDK's adapter would still hold an earlier test's scan
        ButtonSdkState.reset();
        // Both steps are needed so that startScanning registers an LE scan callback with the
        // shadow adapter for the test to drive.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        List<String> found = new ArrayList<>();
        ShineAdapter.ShineScanCallback callback = new ShineAdapter.ShineScanCallback() {
            public void onScanResult(ShineDevice device, int rssi) {
                found.add(device.getSerialNumber() + " " + device.getAddress() + " " + rssi);
            }

            // A failure is recorded too, so a refused scan would also break the empty-list check.
            public void onScanFailed(ShineAdapter.ScanFailedErrorCode errorCode) {
                found.add("failed " + errorCode);
            }
        };
        ShineAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()).startScanning(callback);
        // The callback the SDK registered; advertisements are fed through it by hand.
        BluetoothAdapter.LeScanCallback scan = shadowOf(bluetooth).getLeScanCallbacks().iterator().next();

        // Flags, then a complete 16-bit service list holding one UUID that is not the sync
        // service.
        scan.onLeScan(bluetooth.getRemoteDevice("00:11:22:33:44:77"), -40, new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18});
        assertEquals(List.of(), found);
    }

    @After
    public void forgetTheSdkState() {
        ButtonSdkState.reset();
    }
}
