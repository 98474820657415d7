package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.evlaria.ble.shine.ShineAdapter;

import java.util.List;

/**
 * LE scanning. Each callback gets every advertisement with its raw scan record, or a failure code.
 */
public interface Scanner {
    void startFilteredScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback2 callback);

    void startScan(ScanCallback2 callback);

    void stopScan(ScanCallback2 callback);

    /**
     * The platform-level callback. ShineAdapter shares one instance among all its own scan
     * callbacks.
     */
    interface ScanCallback2 {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(ShineAdapter.ScanFailedErrorCode errorCode);
    }
}
