package com.evlaria.ble.shine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Scanning: only advertisements of the sync service become buttons, named by their serial. */
@RunWith(RobolectricTestRunner.class)
public class ShineAdapterTest {
    @Test
    public void aButtonsAdvertisementGivesItsSerial() {
        // the SDK's adapter would still hold an earlier test's scan
        ButtonSdkState.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        List<String> found = new ArrayList<>();
        ShineAdapter.ShineScanCallback callback = new ShineAdapter.ShineScanCallback() {
            public void onScanResult(ShineDevice device, int rssi) {
                found.add(device.getSerialNumber() + " " + device.getAddress() + " " + rssi);
            }

            public void onScanFailed(ShineAdapter.ScanFailedErrorCode errorCode) {
                found.add("failed " + errorCode);
            }
        };
        ShineAdapter adapter = ShineAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        adapter.startScanning(callback);
        BluetoothAdapter.LeScanCallback scan = shadowOf(bluetooth).getLeScanCallbacks().iterator().next();

        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 1, 6}, 0, 3);
        record.write(17);
        record.write(7);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(ShineProfile.SERVICE.getLeastSignificantBits()).putLong(ShineProfile.SERVICE.getMostSignificantBits());
        record.write(uuid.array(), 0, 16);
        record.write(13);
        record.write(0xff);
        record.write(new byte[]{0x34, 0x12}, 0, 2);
        record.write("SN00000042".getBytes(StandardCharsets.US_ASCII), 0, 10);
        BluetoothDevice button = bluetooth.getRemoteDevice("00:11:22:33:44:66");
        scan.onLeScan(button, -50, record.toByteArray());
        scan.onLeScan(bluetooth.getRemoteDevice("00:11:22:33:44:77"), -40, new byte[]{2, 1, 6, 3, 3, 0x0F, 0x18});
        assertEquals(List.of("SN00000042 00:11:22:33:44:66 -50"), found);

        adapter.stopScanning(callback);
        assertTrue(shadowOf(bluetooth).getLeScanCallbacks().isEmpty());
    }

    @After
    public void forgetTheSdkState() {
        ButtonSdkState.reset();
    }
}
