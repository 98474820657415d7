package com.evlaria.link.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evlaria.ble.shine.ShineAdapter;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.link.models.CheckedButton;

import org.parceler.Parcels;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for buttons while the link screen looks for one. Each Flash button found is kept by serial
 * and broadcast as "button_discovered" with the CheckedButton in "scanned_button"; it also notes
 * whether a Shine 2 or BMW tracker (serial "S2…" or "B0…") is around.
 */
public class ScanForLinkService {
    private static final String TAG = ScanForLinkService.class.getSimpleName();
    private static ScanForLinkService mInstance;

    private final Context context;
    private final ConcurrentHashMap<String, CheckedButton> scannedButtons = new ConcurrentHashMap<>();
    private boolean s2BMWFound;
    private boolean scanning;

    private final ShineAdapter.ShineScanCallback scanCallback = new ShineAdapter.ShineScanCallback() {
        @Override
        public void onScanResult(ShineDevice shineDevice, int rssi) {
            onDeviceFound(shineDevice, rssi);
        }

        @Override
        public void onScanFailed(ShineAdapter.ScanFailedErrorCode scanFailedErrorCode) {
            Log.e(TAG, "Scan failed: " + scanFailedErrorCode);
            scanning = false;
        }
    };

    private ScanForLinkService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScanForLinkService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScanForLinkService(context);
        }
        return mInstance;
    }

    /**
     * Starts a new scan; the buttons of the last one are forgotten.
     */
    public synchronized void startScan() {
        if (scanning) {
            ShineAdapter.getDefaultAdapter(context).stopScanning(scanCallback);
        }
        scannedButtons.clear();
        s2BMWFound = false;
        try {
            ShineAdapter.getDefaultAdapter(context).startScanning(scanCallback);
            scanning = true;
        } catch (Exception e) {
            Log.e(TAG, "startScan - e=" + e);
        }
    }

    /**
     * Stops the scan; with clearCache the buttons found are forgotten too.
     */
    public synchronized void stopScan(boolean clearCache) {
        if (scanning) {
            ShineAdapter.getDefaultAdapter(context).stopScanning(scanCallback);
            scanning = false;
        }
        if (clearCache) {
            scannedButtons.clear();
        }
    }

    public ConcurrentHashMap<String, CheckedButton> getScannedButtonDeviceList() {
        return scannedButtons;
    }

    public boolean isS2BMWFound() {
        return s2BMWFound;
    }

    private void onDeviceFound(ShineDevice shineDevice, int rssi) {
        String serial = shineDevice.getSerialNumber();
        if (serial == null) {
            return;
        }
        if (serial.startsWith("S2") || serial.startsWith("B0")) {
            s2BMWFound = true;
        }
        if (!serial.startsWith("F")) {
            return;
        }
        CheckedButton button = new CheckedButton(serial);
        button.shineDevice = shineDevice;
        button.setLastRssi(rssi);
        scannedButtons.put(serial, button);
        Intent intent = new Intent("button_discovered");
        intent.putExtra("scanned_button", Parcels.wrap(button));
        context.sendBroadcast(intent);
    }
}
