package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.evlaria.ble.shine.ShineAdapter;

import java.util.List;

public interface Scanner {
    void startFilteredScan(List<ScanFilter> filters, ScanSettings settings, ScanListener callback);

    void startScan(ScanListener callback);

    void stopScan(ScanListener callback);

    interface ScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(ShineAdapter.ScanFailedErrorCode errorCode);
    }
}
