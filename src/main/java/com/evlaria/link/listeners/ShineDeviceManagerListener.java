/*
 * Callbacks a device manager sends to its user: connection changes, scan progress and results,
 * sync completion, and success or failure reports for setting configuration, playing animation and
 * changing serial. Getting a configuration and unlinking report only success here.
 */
package com.evlaria.link.listeners;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.result.SyncResult;

import java.util.List;

public interface ShineDeviceManagerListener {

    void onConnected();
    void onDisconnected();
    void onProcessScan(int currentProgress);
    void onScanned(List<ShineDevice> devices);
    void onClose();
    void onSyncFinish(SyncResult result);
    void onGetDeviceConfigurationSuccess(ShineConfiguration shineConfiguration);
    void onNotFound();
    void unlinkSuccess();
    void onSetDeviceConfigurationSuccess();
    void onSetDeviceConfigurationFail();
    void onPlayAnimationSuccess();
    void onPlayAnimationFail();
    void onChangeSerialSuccess();
    void onChangeSerialFail();

}
