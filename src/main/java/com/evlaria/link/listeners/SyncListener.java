/*
 * Callbacks for syncing devices identified by shineId: command results, connection and HID state,
 * RSSI, button streaming, firmware update, configuration parameters, flash button mode and wrist
 * flick. Most outcomes arrive as a success and failure pair.
 */
package com.evlaria.link.listeners;

import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.SyncTask;

/**
 * SyncListener
 *
 * Listener using to callback sync events
 */
public interface SyncListener {

    void onSuccess(Command command, String shineId);

    void onFail(Command command, String shineId, SyncTask syncTask);

    void onInterrupt(String shineId);

    void onRetry(String shineId, SyncTask syncTask, int retryTime);

    void onSyncing(String shineId);

    void notFound(Command command, String shineId, SyncTask syncTask);

    void onGattDisconnected(String shineId);

    void onConnectSuccess(String shineId);

    void onConnectFailed(String shineId);

    void onSetConnectionParamSuccess(String shineId);

    void onSetConnectionParamFailed(String shineId);

    void onReadRssiSucceeded(String shineId, int rssi);

    /**
     * Takes the event value before the shineId, the reverse of the argument order used by the
     * other callbacks.
     */
    void onStreamingButtonEvent(int event, String shineId);

    void onStartStreamingSuccess(String shineId);

    void onStartStreamingFail(String shineId);

    /**
     * The receiver supplies the firmware image by calling onUpdateFirmware on the passed
     * FirmwareUpdaterListener with the image bytes.
     */
    void onNeedUpdateFirmware(String shineId, FirmwareUpdaterListener firmwareUpdaterListener);

    void onUpdateFirmwareProgress(String shineId, float progress);

    void updateFirmwareSuccess(String shineId);

    void updateFirmwareFailed(String shineId);

    void onFirmwareLatest(String shineId);

    void startUpdateFirmware(String shineId);

    void setConfigParamSuccess(String shineId);

    void setConfigParamFailed(String shineId);

    void getConfigParamSuccess(String shineId, ShineConfiguration config);

    /**
     * Unlike the other failure callbacks, this one still receives a ShineConfiguration.
     */
    void getConfigParamFailed(String shineId, ShineConfiguration config);
    
    void onHidConnectionStateChanged(String shineId, int newState);

    /**
     * Same event as onHidConnectionStateChanged, but the device is identified by its MAC address
     * instead of a shineId.
     */
    void onHidConnectionStateChangedMac(String macAddress, int newState);

    void onGettingFlashButtonModeSucceeded(String shineId, int flashMode);

    void onGettingFlashButtonModeFailed(String shineId);

    void onSettingFlashButtonModeSucceeded(String shineId);

    void onSettingFlashButtonModeFailed(String shineId);

    void onReadWristFlickState(String shineId, boolean isEnabled);

    void onChangeWristFlickSuccess(String shineId, boolean isEnabled);

    /**
     * All three wrist flick callbacks carry the enabled flag they refer to.
     */
    void onChangedWristFlickFailed(String shineId, boolean isEnabled);
}
