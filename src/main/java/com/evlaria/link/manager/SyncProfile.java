/*
 * Drives one Bluetooth LE button, identified by its serial, through queued steps: scanning, GATT
 * and HID connection, firmware checks and over-the-air updates, mode and mapping writes, clock and
 * wrist-flick settings, and streaming of button input. Public entry points such as connect,
 * changeMode, ota, setBoltParameters and setMappingList replace taskQueue with an ordered list of
 * SyncTask steps and call doNext. doNext polls one step and posts doTask to the main looper. Each
 * step starts an asynchronous ShineProfile request whose callback (configuration, connection,
 * streaming, OTA or sync) calls doNext on success or retry on failure, so steps run one after
 * another. Failures are reported through SyncListener under the isFailed guard, and clearTask
 * drops the remaining steps. Several Timers limit how long a request, a connection or a silent
 * stream may last, and streamed press codes are turned into phone actions from the stored
 * mappings.
 */
package com.evlaria.link.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evlaria.ble.setting.custommode.BoltAutoCustomModeSettings;
import com.evlaria.ble.setting.custommode.BoltIterateCustomModeSettings;
import com.evlaria.ble.setting.custommode.BoltLevelCustomModeSettings;
import com.evlaria.ble.setting.custommode.CustomModeSettings;
import com.evlaria.ble.setting.custommode.HIDKeyboardCustomModeSettings;
import com.evlaria.ble.setting.custommode.HIDMediaCustomModeSettings;
import com.evlaria.ble.setting.custommode.TrackerCustomModeSettings;
import com.evlaria.ble.setting.flashlink.CustomModeEnum;
import com.evlaria.ble.setting.flashlink.FlashButtonMode;
import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineAdapter;
import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.ShineConnectionParameters;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.ShineEventAnimationMapping;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.ShineProfile.State;
import com.evlaria.ble.shine.ShineProperty;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.util.MutableBoolean;
import com.evlaria.link.R;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.db.MappingDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonGallery;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.BleModeCommand;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.OtaState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.listeners.FirmwareUpdaterListener;
import com.evlaria.link.listeners.SyncListener;
import com.evlaria.link.models.AppInfo;
import com.evlaria.link.models.Ringtone;
import com.evlaria.link.models.ShineConfigurationWrapper;
import com.evlaria.link.satellites.EvlariaButtonState;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.utils.AppUtil;
import com.evlaria.link.utils.BluetoothUtils;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.DeviceCheckerUtils;
import com.evlaria.link.utils.DeviceUtils;
import com.evlaria.link.utils.FirmwareUtils;
import com.evlaria.link.utils.HarmonyUtil;
import com.evlaria.link.utils.IFUtil;
import com.evlaria.link.utils.LogUtil;
import com.evlaria.link.utils.ParseUtil;
import com.evlaria.link.utils.PermissionUtils;
import com.evlaria.link.utils.ServiceStreamingUtil;
import com.evlaria.link.utils.StringUtils;
import com.evlaria.link.utils.YoUtil;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncProfile {

    private static final String TAG = "SyncProfile";

    /**
     * Connect watchdog used by startConnectionTimeOutTimer when HID is already connected: 5 s
     * instead of the 30 s used otherwise.
     */
    private static final int CONNECT_TIMEOUT_HID_CONNECTED = 5000;
    /**
     * 30 s. Used as the GATT connect watchdog when HID is down, and as the deadline given to
     * startSetConfigTimeOutTimer for group id, passcode, mapping and connected mode-change writes.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    /**
     * Scan length that ShineDeviceScanWorker.onPreExecute puts into timeOut for every action other
     * than LINK; LINK keeps the constructor's value.
     */
    private static final int RECONNECT_SCAN_TIMEOUT = 30000;
    /**
     * Period of the repeating reconnect task in startMarshmallowScanTimer: the first attempt runs
     * at once, then one every 120 s until the task is cancelled.
     */
    private static final long MARSHMALLOW_SCAN_TIMEOUT = 120000;
    /**
     * Streaming watchdog. If neither a stream start nor a heartbeat arrives within 60 s,
     * resumeStreaming restarts the stream. changeMode also uses it as the whole-flow deadline when
     * it must reconnect first.
     */
    private static final int STREAMING_TIMEOUT = 60000;
    /**
     * Value numTryReconnect is reset to on each GATT connect, and the single retry that
     * onStreamingStopped grants when stopping a stream fails.
     */
    private static final int DEFAULT_TRY_RECONNECT = 1;
    /**
     * Number of failed OTA attempts allowed. onOTACompleted counts failures in otaRetry and ota()
     * ends the update flow once otaRetry equals this value.
     */
    private static final int MAX_OTA_FAILED = 7;
    /**
     * Watchdog for the get/set connection-parameter and get-configuration requests. When it
     * expires the step is skipped with doNext rather than failed, so a silent device cannot stall
     * those steps.
     */
    private static final int TASK_CALLBACK_TIMEOUT = 10000;
    /**
     * How long an animation on a pedometer-family button may play before doStopPlutoAnimation
     * stops it: 10 s.
     */
    private static final int PLUTO_ANIMATION_TIMEOUT = 10000;

    /**
     * Key under which LogUtil records this session's steps and results.
     */
    private String logId;
    long startTime;
    private Context context;
    private SyncListener syncListener;
    /**
     * Retry budget for each flow. syncing and a successful OTA copy it back into currentRetry.
     */
    protected int numReTry;
    /**
     * Reset to DEFAULT_TRY_RECONNECT each time the GATT link reaches CONNECTED.
     */
    protected int numTryReconnect;
    /**
     * Scan length in ms for ShineDeviceScanWorker. It is also how long the end-of-scan path waits
     * on locker before giving up.
     */
    private int timeOut;
    /**
     * Version read from the connected profile in CHECK_FIRMWARE. firmwareVersion is the target it
     * is compared with, and both appear in the OTA result logs.
     */
    private String deviceFirmwareVersion;
    private String firmwareVersion;
    /**
     * Timer behind startConfigCallbackTimer. It is created as a daemon Timer, so it does not keep
     * the process alive.
     */
    private Timer mTaskTimeoutTimer;
    private Timer mConnectingTimeOutTimer;
    /**
     * True when the last setMode was given ThirdPartyApp. getMode reports ThirdPartyApp only when
     * the stored BLE command maps back to CUSTOM and this flag is set; streaming and mapping flows
     * also branch on it.
     */
    private boolean is3rdMode;

    private TimerTask mConfigTaskTimeoutTask;
    private TimerTask setConfigTask;
    private Timer setConfigTimer;
    private Timer streamingTimer;
    /**
     * mClockState is the clock state last read or confirmed by the device. mClockStateTemp holds
     * the value being written, and is copied into mClockState only when
     * onSetConfigurationCompleted reports success.
     */
    private int mClockState, mClockStateTemp;

    /**
     * Pending steps of the current flow. Entry points build a new ConcurrentLinkedQueue instead of
     * appending, so starting a flow discards any steps left from the previous one.
     */
    protected Queue<SyncTask> taskQueue;

    /**
     * GATT profile of the connected button, or null when none is open. Several do* methods call
     * doNext when it is null so the flow moves on instead of waiting for a callback that cannot
     * come.
     */
    private ShineProfile shineProfile;
    /**
     * Configuration written by SET_CONFIG_PARAM and by disableClock. It starts as the
     * configuration stored by ShineConfigurationWrapper, and disableClock may later zero its clock
     * state.
     */
    private ButtonConfigurationSession configurationSession;
    /**
     * Last configuration read by GET_CONFIG_PARAM. disableClock skips its write when this is null
     * or its clock state is already 0.
     */
    private ShineConfiguration shineConfiguration;
    private ShineConnectionParameters connectionParameters;
    /**
     * Device matched to serial by the scan. removeBond and several disconnect paths set it back to
     * null, which makes later steps skip or fail.
     */
    private ShineDevice currentDevice;
    /**
     * Worker of the current SCAN step. stopScan cancels it and scan replaces it.
     */
    private ShineDeviceScanWorker scanWorker;
    private TimerTask resumeStreamingTimerTask;
    private TimerTask stopPlutoAnimationTask;
    private Timer plutoAnimationTimer;

    /**
     * Monitor shared with the scan worker. The end-of-scan path waits on it for up to timeOut ms
     * and stopScan notifies it, so finding the device ends that wait early. It also guards a few
     * profile calls.
     */
    private final Object locker = new Object();
    /**
     * Set while a delayed reconnect after a CLOSED event is pending, so a burst of CLOSED events
     * schedules only one. The delayed task clears it when it runs.
     */
    private boolean isWaitingHandlerToRun = false;
    /**
     * Set when the scan matches this button. onDeviceFound returns early once it is true, so later
     * scan results or retrieved devices cannot call doNext a second time for the same SCAN step.
     */
    private boolean scanFound = false;

    private boolean isWristFlick;
    /**
     * Pedometer-family button according to DeviceCheckerUtils. Such buttons get a different first
     * connection parameter, a shorter connect flow, and skip changeMode and ota.
     */
    private boolean isPluto;
    /**
     * Set in isLatestFirmWare for two device families. When true, doSetMapping sends an extra
     * custom command after each mapping or unmap.
     */
    private boolean isSupportActivityTagging = false;
    /**
     * CLEAR_MAPPING steps erase the button's event map only when this is true; otherwise the step
     * just calls doNext.
     */
    private boolean shouldClearMapping = false;

    /**
     * Retries left in the current flow, counting down from numReTry in retry. onConnectingTimedOut
     * fails the flow when it reaches 0.
     */
    private int currentRetry = 0;
    /**
     * Failed OTA attempts so far, incremented in onOTACompleted and compared with MAX_OTA_FAILED
     * in ota().
     */
    private int otaRetry = 0;
    /**
     * Command of the flow in progress. It is passed to every onFail and onSuccess report and
     * changes how several callbacks react, for example LINK removes the bond on failure. clearTask
     * resets it to UNKNOWN.
     */
    private Command action;
    /**
     * Identity of the button; scan results and HID events are matched against it.
     */
    private String serial;
    /**
     * Address of the button, refreshed on each match or connect. Scan results that report no
     * serial are matched by this address instead.
     */
    private String macAddress;

    /**
     * Writes groupId to the button. The 30 s set-config deadline is armed first;
     * onSetGroupIdCompleted cancels it and advances on success, while expiry interrupts the
     * request and fails the flow.
     */
    private synchronized void doSetGroupId() {
        if (shineProfile != null) {
            startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
            Log.d(TAG, "Inside SyncProfile.doSetGroupId - serial=" + serial + ", groupId=" + groupId);
            shineProfile.addGroupId(groupId, mConfigurationCallback);
        } else {
            Log.e(TAG, "Error inside SyncProfile.doSetGroupId - shineProfile is NULL");
        }
    }

    /**
     * Writes passCode under the same 30 s deadline as doSetGroupId; onSetPassCodeCompleted cancels
     * it and advances on success.
     */
    private synchronized void doSetPassCode() {
        if (shineProfile != null) {
            startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
            shineProfile.setPasscode(passCode, mConfigurationCallback);
        } else {
            Log.e(TAG, "Error inside SyncProfile.doSetPassCode - shineProfile is NULL");
        }
    }

    /**
     * Bytes stored by setBoltParameters and sent by the SET_PASSCODE step.
     */
    private byte[] passCode;
    /**
     * Value stored by setBoltParameters and sent by the SET_GROUP_ID step.
     */
    private short groupId;

    /**
     * Starts the SET_BOLT_PARAMS flow. When GATT is connected and a profile exists, only the
     * group-id and passcode writes are queued. Otherwise the full connect sequence runs first,
     * ending with those two writes. action is set before the queue is built, and the delayed
     * CLOSED handler uses it to take the retry path instead of restarting the plain connect flow.
     */
    public void setBoltParameters(final short gidValue, final byte[] pcValue) {
        Log.d(TAG, "START SET BOLT PARAMETERS FOR " + serial + ", gattState=" + gattState);

        isFailed = false;

        action = Command.SET_BOLT_PARAMS;
        this.passCode = pcValue;
        this.groupId = gidValue;

        if (gattState == BluetoothProfile.STATE_CONNECTED && shineProfile != null) {
            taskQueue = new ConcurrentLinkedQueue<SyncTask>();
            taskQueue.offer(SyncTask.SET_GROUP_ID);
            taskQueue.offer(SyncTask.SET_PASSCODE);
            doNext();
        } else {
            taskQueue = new ConcurrentLinkedQueue<SyncTask>();
            taskQueue.offer(SyncTask.SCAN);
            taskQueue.offer(SyncTask.CONNECT);
            taskQueue.offer(SyncTask.PLAY_ANIMATION);
            taskQueue.offer(SyncTask.SET_CONNECT_PARAM);
            taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
            taskQueue.offer(SyncTask.CHECK_FIRMWARE);
            taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
            taskQueue.offer(SyncTask.SET_MODE);
            taskQueue.offer(SyncTask.HID_CONNECT);
            taskQueue.offer(SyncTask.SET_GROUP_ID);
            taskQueue.offer(SyncTask.SET_PASSCODE);
            doNext();
        }
    }

    /**
     * Gallery app id. In third-party mode it selects the gallery entry whose gestures earn a
     * success animation.
     */
    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * Controls whether later CLEAR_MAPPING steps actually erase the button's event map.
     */
    public void setClearMapping(boolean isClear) {
        shouldClearMapping = isClear;
    }

    /**
     * Throws IllegalArgumentException for an empty serial or a null context, then builds the
     * stored configuration session and the connection parameters. Pedometer-family buttons get
     * 15.0 as the first parameter instead of 7.5; the other two values are the same. currentRetry
     * starts at numReTry and action at UNKNOWN.
     */
    public SyncProfile(Context context, SyncListener syncListener, String firmwareVersion, int numReTry, int timeOut,
                       String serial, String macAddress, ShineDevice device, ButtonService service) {
        this.context = context;
        this.syncListener = syncListener;
        this.firmwareVersion = firmwareVersion;
        this.numReTry = numReTry;
        this.currentRetry = numReTry;
        this.timeOut = timeOut;
        this.serial = serial;
        this.macAddress = macAddress;
        this.isFailed = false;
        this.action = Command.UNKNOWN;
        this.currentDevice = device;
        this.buttonService = service;
        this.isPluto = DeviceCheckerUtils.getInstance(context).isDeviceFromPedometer(serial);

        if (TextUtils.isEmpty(serial)) {
            throw new IllegalArgumentException("Serial cannot be null or empty.");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        configurationSession = new ButtonConfigurationSession(context);

        if (isPluto) {
            connectionParameters = new ShineConnectionParameters(15.0, 0, 720);
        } else {
            connectionParameters = new ShineConnectionParameters(7.5, 0, 720);
        }
    }

    /**
     * Last clock state read from the device or confirmed by a successful write.
     */
    public int getClockState() {
        return mClockState;
    }

    public boolean isWristFlick() {
        return isWristFlick;
    }

    public int getAppId() {
        return appId;
    }

    private int appId;

    /**
     * True when no update was attempted (NONE) or the firmware was found current or flashed
     * (SUCCEEDED). UPDATING and FAILED both count as not succeeded.
     */
    public boolean isOtaSucceed() {
        return otaState == OtaState.SUCCEEDED || otaState == OtaState.NONE;
    }

    private OtaState otaState = OtaState.NONE;
    /**
     * Marks a failed OTA attempt. The delayed CLOSED handler reports updateFirmwareFailed for an
     * OTA action when it sees this value and then resets it to NONE.
     */
    private OtaState otaStateTemp = OtaState.NONE;

    public OtaState getOtaState() {
        return otaState;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    /**
     * GATT connection state as a BluetoothProfile STATE_* value, set by the connection callbacks,
     * timeouts and setGattState.
     */
    private int gattState;

    public int getGattState() {
        return gattState;
    }

    public void setGattState(int gattState) {
        this.gattState = gattState;
    }

    /**
     * Marks both links as down. On API levels above 22 and outside bolt-control mode it also
     * removes the bond and starts the periodic reconnect task.
     */
    public void onBluetoothOff() {
        gattState = BluetoothGatt.STATE_DISCONNECTED;
        hidState = BluetoothProfile.STATE_DISCONNECTED;
        if (Build.VERSION.SDK_INT > 22 && mode != BleModeCommand.BOLT_CONTROL) {
            handleMarshmallowDisconnect();
        }
    }

    /**
     * HID connection state as a BluetoothProfile STATE_* value, updated by mHidConnectionCallback
     * for this serial and by scan matches.
     */
    private int hidState;

    public int getHidState() {
        return hidState;
    }

    public void setHidState(int hidState) {
        this.hidState = hidState;
    }

    public ShineProfile getShineProfile() {
        return shineProfile;
    }

    public String getSerial() {
        return serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * BLE mode command sent by the SET_MODE step, converted from a ButtonType by setMode and
     * replaced by the button's value after a successful GET_MODE.
     */
    private int mode;
    /**
     * Raw ButtonType value last given to setMode. getMode returns it for PANIC and the V2/CUSTOM
     * family, whose detail the BLE command alone does not keep.
     */
    private int panicMode;
    /**
     * Command restored when a mode write fails, and for EDIT flows when the scan ends without
     * finding the button.
     */
    private int rollbackMode;

    /**
     * Converts a ButtonType value into the BLE command stored in mode. The V2 types and CUSTOM are
     * first collapsed to CUSTOM, so MUSIC_V2 is sent as the CUSTOM command while panicMode keeps
     * MUSIC_V2 for getMode. The parameter is reassigned, so every later line sees the collapsed
     * value. rollbackMode is set to the new command as well.
     */
    @DebugLog
    public void setMode(int mode) {
        this.panicMode = mode;
        if (newCustomButtonType(ButtonType.fromInt(mode))) {
            mode = ButtonType.CUSTOM.getValue();
        }
        Log.d(TAG, "### Inside set mode with mode is " + mode);
        ButtonType type = ButtonType.fromInt(mode);
        Log.d(TAG, "### Inside set mode with button type is " + type);
        is3rdMode = mode == ButtonType.ThirdPartyApp.getValue();
        this.mode = ButtonUtil.getInstance(context).buttonTypeToBleCommand(type);
        Log.d(TAG, "### Inside set mode with syncprofile mode is " + this.mode);
        this.rollbackMode = this.mode;
    }

    /**
     * Reverses setMode for callers. PANIC and the V2/CUSTOM family come straight from panicMode.
     * Otherwise the BLE command is mapped back to a ButtonType, and CUSTOM is reported as
     * ThirdPartyApp when is3rdMode is set. Example: after setMode(PANIC value), getMode returns
     * the PANIC value without consulting mode at all.
     */
    public int getMode() {
        int mode;
        if (panicMode == ButtonType.PANIC.getValue() || newCustomButtonType(ButtonType.fromInt(panicMode))
                ) {
            mode = panicMode;
        } else {
            ButtonType type = ButtonUtil.getInstance(context).bleCommandToButtonType(this.mode);
            if (type == ButtonType.CUSTOM && is3rdMode) {
                mode = ButtonType.ThirdPartyApp.getValue();
            } else {
                mode = type.getValue();
            }
        }

        return mode;
    }

    /**
     * Mappings last given by setMappingList or setTmpMappingList; returned by getMappingList and
     * set to null by clearMapping.
     */
    private Queue<Mapping> mappingList;
    /**
     * Working copy drained by doSetMapping, one mapping per request. onSetMappingCompleted starts
     * the next request until it is empty.
     */
    private Queue<Mapping> tmpMappingList;

    /**
     * Registers the HID callback on the new device so its HID state changes reach this profile.
     * Passing null only clears the field.
     */
    public void setCurrentDevice(ShineDevice shineDevice) {
        currentDevice = shineDevice;
        if (currentDevice != null) {
            currentDevice.registerHIDConnectionCallback(mHidConnectionCallback);
        }
    }

    public void setAction(Command action) {
        this.action = action;
    }

    public Command getAction() {
        return action;
    }

    public void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * The result arrives on mConfigurationCallback as READ_REMOTE_RSSI and reaches the listener
     * only on success. The task queue is not touched.
     */
    public synchronized void readRssi() {
        if (shineProfile != null) {
            shineProfile.readRssi(mConfigurationCallback);
        }
    }

    /**
     * Interrupts pending passcode and group-id requests on the profile; taskQueue and action are
     * left as they are.
     */
    public synchronized void cancel() {
        if (shineProfile != null) {
            shineProfile.interrupt(ActionID.SET_PASSCODE);
            shineProfile.interrupt(ActionID.ADD_GROUP_ID);
        }
    }

    /**
     * With no profile there is no device version to compare, so the firmware is reported as
     * current.
     */
    @DebugLog
    public boolean isLatestFirmware() {
        if (shineProfile == null) {
            return true;
        }
        return isLatestFirmWare(firmwareVersion, shineProfile.getFirmwareVersion());
    }

    public boolean isFirmwareSupportActivityTagging() {
        return isSupportActivityTagging;
    }

    /**
     * Always true here; retry and onConnectingTimedOut consult it together with currentRetry.
     */
    boolean isNeedRetry() {
        return true;
    }

    /**
     * Restores the retry budget and resumes whatever is already in taskQueue; it queues nothing
     * itself.
     */
    public void syncing() {
        //reset retry
        currentRetry = numReTry;
        startTime = System.currentTimeMillis();
        Log.i(TAG, "SyncMode :" + getClass().getSimpleName());
        Log.i(TAG, "Start syncing with " + serial);

        doNext();
    }

    /**
     * Full connect flow. Pedometer-family buttons take connectPluto instead. The order is fixed:
     * any stream is stopped before scanning, ACTIVATE follows CONNECT only for LINK, the firmware
     * check precedes the mode and mapping writes, and HID connect and START_STREAMING come last.
     */
    public void connect() {
        if(isPluto) {
            connectPluto();
        } else {
            isFailed = false;
            // Cancelled profiles and unlink flows never start a new connect flow, which also stops
            // the delayed CLOSED handler from reconnecting them.
            if (isCancelled || action == Command.UNLINK) {
                return;
            }
            Log.i(TAG, "START CONNECT FLOW with " + serial);

            LogUtil.getInstance(context).log(logId, "Start connect flow with " + serial);
            taskQueue = new ConcurrentLinkedQueue<SyncTask>();
            taskQueue.offer(SyncTask.STOP_STREAMING);
            taskQueue.offer(SyncTask.SCAN);
            taskQueue.offer(SyncTask.CONNECT);
            if (action == Command.LINK) {
                taskQueue.offer(SyncTask.ACTIVATE);
            }
            taskQueue.offer(SyncTask.PLAY_ANIMATION);
            taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
            taskQueue.offer(SyncTask.CHECK_FIRMWARE);
            taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
            taskQueue.offer(SyncTask.SET_MODE);
            // Adds GET_WRIST_FLICK_STATE and one clock step between SET_MODE and the mapping
            // steps.
            enableClockAndWristFlick();

            // CLEAR_MAPPING is queued for the CUSTOM, PANIC, ACTIVITY and PLUTO_TRACKER commands
            // and the V2 commands. The step still erases nothing unless shouldClearMapping is set.
            if (mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.CUSTOM)
                    || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.PANIC)
                    || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.ACTIVITY)
                    || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.PLUTO_TRACKER)
                    || newCustomMode((short) mode)
                    ) {
                taskQueue.offer(SyncTask.CLEAR_MAPPING);
            }

            Log.d(TAG, "connect - mode=" + mode);
            taskQueue.offer(SyncTask.SET_MAPPING);
            taskQueue.offer(SyncTask.HID_CONNECT);
            taskQueue.offer(SyncTask.START_STREAMING);

            doNext();
        }
    }

    /**
     * Appends GET_WRIST_FLICK_STATE and then ENABLE_CLOCK or DISABLE_CLOCK. The clock is enabled
     * when a time-progress mapping exists for this serial, the mode is the ACTIVITY command, the
     * serial is an activity tracker, or panicMode is in the V2/CUSTOM family. The caller must
     * already have created taskQueue.
     */
    private void enableClockAndWristFlick() {
        taskQueue.offer(SyncTask.GET_WRIST_FLICK_STATE);
        if (MappingUtil.getInstance(context).getTimeProgressMapping(serial) != null
                || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.ACTIVITY)
                || ButtonUtil.getInstance(context).isActivityTracker(serial)
                || newCustomButtonType(ButtonType.fromInt(panicMode))
                ) {
            taskQueue.offer(SyncTask.ENABLE_CLOCK);
        } else {
            taskQueue.offer(SyncTask.DISABLE_CLOCK);
        }
    }

    /**
     * Shorter flow for pedometer-family buttons: no stream stop, activation, firmware check, mode
     * write or clock step, and CLEAR_MAPPING is always queued (still gated by shouldClearMapping
     * when it runs).
     */
    public void connectPluto() {
        isFailed = false;
        if (isCancelled || action == Command.UNLINK) {
            return;
        }
        Log.i(TAG, "START PLUTO CONNECT FLOW with " + serial);

        LogUtil.getInstance(context).log(logId, "Start connect flow with " + serial);
        taskQueue = new ConcurrentLinkedQueue<SyncTask>();
        taskQueue.offer(SyncTask.SCAN);
        taskQueue.offer(SyncTask.CONNECT);
        taskQueue.offer(SyncTask.PLAY_ANIMATION);
        taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
        taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
        taskQueue.offer(SyncTask.CLEAR_MAPPING);
        taskQueue.offer(SyncTask.SET_MAPPING);
        taskQueue.offer(SyncTask.HID_CONNECT);
        taskQueue.offer(SyncTask.START_STREAMING);

        doNext();
    }

    @DebugLog
    public void cancelConnecting() {
        isFailed = false;
        isCancelled = true;

        taskQueue = new ConcurrentLinkedQueue<SyncTask>();
        taskQueue.offer(SyncTask.CLOSE);
        taskQueue.offer(SyncTask.REMOVE_BOND);

        doNext();
    }

    /**
     * Stops any scan before queueing CLOSE so a late scan result cannot advance the new queue.
     * CLOSE calls closeProfile, which does not advance the queue; the flow ends when the CLOSED
     * event arrives with syncTask == CLOSE.
     */
    public void closeGattConnection() {
        isFailed = false;

        taskQueue = new ConcurrentLinkedQueue<SyncTask>();
        stopScan();
        taskQueue.offer(SyncTask.CLOSE);

        doNext();
    }

    /**
     * Queues CLOSE only when HID is connected and REMOVE_BOND only when GATT is connected; with
     * neither, doNext finds an empty queue and reports success at once. doNext only posts the
     * first task, so hidState is set to disconnected before any queued step runs.
     */
    public void disconnect() {
        Log.d(TAG, "disconnect - serial=" + serial);

        isFailed = false;

        taskQueue = new ConcurrentLinkedQueue<SyncTask>();

        stopScan();
        if (hidState == BluetoothProfile.STATE_CONNECTED) {
            taskQueue.offer(SyncTask.CLOSE);
        }
        if (gattState == BluetoothProfile.STATE_CONNECTED) {
            taskQueue.offer(SyncTask.REMOVE_BOND);
        }
        doNext();

        hidState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Appends SET_MAPPING to the current queue without calling doNext, so it runs only when a flow
     * in progress reaches it.
     */
    public void setEnableActivityTagging() {
        taskQueue.add(SyncTask.SET_MAPPING);
    }

    public Queue<Mapping> getMappingList() {
        return mappingList;
    }

    /**
     * Copies the set into both lists and starts the mappings flow with setMapping(false).
     */
    public void setMappingList(Set<Mapping> mappings) {
        mappingList = new LinkedList<Mapping>();
        mappingList.addAll(mappings);

        tmpMappingList = new LinkedList<Mapping>();
        tmpMappingList.addAll(mappings);

        setMapping(false);
    }

    /**
     * Same copying as setMappingList without starting a flow; a later connect or SET_MAPPING step
     * writes the list.
     */
    public void setTmpMappingList(Set<Mapping> mappings) {
        mappingList = new LinkedList<Mapping>();
        mappingList.addAll(mappings);

        tmpMappingList = new LinkedList<Mapping>();
        tmpMappingList.addAll(mappings);
    }

    /**
     * Enables erasing, drops the stored list and starts the mappings flow with isClearing set,
     * which queues STOP_STREAMING after the writes. tmpMappingList is left as it is, so any
     * mappings still in it are written by that flow.
     */
    public void clearMapping() {
        shouldClearMapping = true;
        mappingList = null;
        setMapping(true);
    }

    @DebugLog
    public void changeMode(final short mode) {
        if(isPluto) {
            Log.d(TAG, "SKIP CHANGE MODE FLOW FOR PLUTO");
            doNext();
        } else {
            ButtonType type = ButtonType.fromInt(mode);
            isFailed = false;
            Log.i(TAG, "START CHANGE_MODE FLOW with " + serial + ", onDeviceFound=" + gattState);
            rollbackMode = this.mode;
            if (gattState == BluetoothProfile.STATE_CONNECTED && shineProfile != null) {
                startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
                setMode(mode);

                // STOP_STREAMING runs first, and HID connect and START_STREAMING run last, so the
                // stream is restarted with the new mode.
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.STOP_STREAMING);
                taskQueue.offer(SyncTask.CHECK_FIRMWARE);
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.GET_WRIST_FLICK_STATE);
                taskQueue.offer(SyncTask.SET_MODE);

                if (mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.ACTIVITY)
                        || ButtonUtil.getInstance(context).isActivityTracker(serial)
                        || newCustomButtonType(ButtonType.fromInt(panicMode))
                    ) {
                    taskQueue.offer(SyncTask.ENABLE_CLOCK);
                } else {
                    taskQueue.offer(SyncTask.DISABLE_CLOCK);
                }

                if (type == ButtonType.CUSTOM || type == ButtonType.PANIC
                        || type == ButtonType.ACTIVITY
                        || type == ButtonType.ThirdPartyApp
                        || newCustomButtonType(type)
                    ) {
                    taskQueue.offer(SyncTask.CLEAR_MAPPING);
                }

                // Only the V2/CUSTOM family gets its mappings written again after the clear.
                if (newCustomButtonType(type)) {
                    taskQueue.offer(SyncTask.SET_MAPPING);
                }

                taskQueue.offer(SyncTask.HID_CONNECT);
                taskQueue.offer(SyncTask.START_STREAMING);

                doNext();
            } else {
                startSetConfigTimeOutTimer(STREAMING_TIMEOUT);
                setMode(mode);
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.STOP_STREAMING);
                taskQueue.offer(SyncTask.SCAN);
                taskQueue.offer(SyncTask.CONNECT);
                taskQueue.offer(SyncTask.PLAY_ANIMATION);
                taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
                taskQueue.offer(SyncTask.CHECK_FIRMWARE);
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.SET_MODE);
                if (mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.ACTIVITY)) {
                    taskQueue.offer(SyncTask.ENABLE_CLOCK);
                }
                if (type == ButtonType.CUSTOM || type == ButtonType.PANIC
                        || type == ButtonType.ACTIVITY
                        || type == ButtonType.ThirdPartyApp
                        || newCustomButtonType(type)) {
                    taskQueue.offer(SyncTask.CLEAR_MAPPING);
                }

                if (newCustomButtonType(type)) {
                    taskQueue.offer(SyncTask.SET_MAPPING);
                }

                taskQueue.offer(SyncTask.HID_CONNECT);
                taskQueue.offer(SyncTask.START_STREAMING);

                doNext();
            }
        }
    }

    /**
     * True for the four V2 types and CUSTOM itself. setMode, getMode and the flow builders use it
     * to treat them as one family.
     */
    private boolean newCustomButtonType(ButtonType type) {
        return type == ButtonType.MUSIC_V2
                || type == ButtonType.SELFIE_V2
                || type == ButtonType.PRESENTATION_V2
                || type == ButtonType.BOLT_CONTROL_V2
                || type == ButtonType.CUSTOM
                ;
    }

    /**
     * Same family test on BLE commands, but only for the four V2 types; CUSTOM is not included
     * here.
     */
    private boolean newCustomMode(short mode) {
        return mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.MUSIC_V2)
                || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.SELFIE_V2)
                || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.PRESENTATION_V2)
                || mode == ButtonUtil.getInstance(context).buttonTypeToBleCommand(ButtonType.BOLT_CONTROL_V2);
    }

    /**
     * Firmware-update flow, also re-entered by onOTACompleted after each failure. Once otaRetry
     * equals MAX_OTA_FAILED it reports the failure once and, for LINK, removes the bond. Connected
     * buttons skip scan and connect; otherwise the full sequence also re-sends the mode and HID
     * connection. The update itself starts in CHECK_FIRMWARE, through the listener.
     */
    public void ota() {
        syncTask = SyncTask.UPDATE_FIRMWARE;
        if(isPluto) {
            Log.d(TAG, "SKIP OTA FLOW FOR PLUTO");
            doNext();
        } else if (currentDevice == null) {
            Log.d(TAG, "Inside SyncProfile .ota current device is null " + serial);
            if (syncListener != null) {
                isFailed = true;
                syncTask = SyncTask.UPDATE_FIRMWARE;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
        } else {
            Log.i(TAG, "START OTA FLOW with " + serial + ", gattState=" + gattState);
            // Equality test on a counter raised by one per failure. Example: the seventh failure
            // raises otaRetry from 6 to 7, and this call then ends the flow.
            if (otaRetry == MAX_OTA_FAILED) {
                Log.e(TAG, "OTA failed reached maximum retry. End task!");
                if (syncListener != null && !isFailed) {
                    isFailed = true;
                    syncTask = SyncTask.UPDATE_FIRMWARE;
                    syncListener.updateFirmwareFailed(serial);
                    syncListener.onFail(action, serial, syncTask);

                    if (action == Command.LINK) {
                        removeBond(currentDevice);
                    }
                    clearTask();
                    setCurrentDevice(null);
                }
            } else if (gattState == BluetoothProfile.STATE_CONNECTED && shineProfile != null) {
                // SET_CONNECT_PARAM runs before the firmware check, and ENABLE_WRIST_FLICK and
                // START_STREAMING follow it once the update step has moved on.
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.STOP_STREAMING);
                taskQueue.offer(SyncTask.SET_CONNECT_PARAM);
                taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.CHECK_FIRMWARE);

                taskQueue.offer(SyncTask.ENABLE_WRIST_FLICK);
                taskQueue.offer(SyncTask.START_STREAMING);

                doNext();
            } else {
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.STOP_STREAMING);
                taskQueue.offer(SyncTask.SCAN);
                taskQueue.offer(SyncTask.CONNECT);
                taskQueue.offer(SyncTask.SET_CONNECT_PARAM);
                taskQueue.offer(SyncTask.GET_CONNECT_PARAM);
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.CHECK_FIRMWARE);
                taskQueue.offer(SyncTask.SET_MODE);
                taskQueue.offer(SyncTask.HID_CONNECT);

                taskQueue.offer(SyncTask.ENABLE_WRIST_FLICK);
                taskQueue.offer(SyncTask.START_STREAMING);

                doNext();
            }
        }
    }

    @DebugLog
    private void doNext() {
        syncTask = taskQueue == null ? null : taskQueue.poll();
        if (syncTask == null) {
            Log.i(TAG, "All Done of " + serial + " with action " + action + " and isFailed=" + isFailed);
            if (syncListener != null && !isFailed) {
                syncListener.onSuccess(action, serial);
                if (action == Command.UNLINK) {
                    LinkApplication.getListStreamingButton().remove(serial);
                }
            }
        } else {
            Log.d(TAG, "doNext: " + syncTask.name());
            final SyncTask polledTask = syncTask;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The task polled above is captured, so each post runs its own task.
                    doTask(polledTask);
                }
            });
        }
    }

    @DebugLog
    private void retry() {
        Log.d(TAG, "Inside SyncProfile.retry - currentTask=" + syncTask + ", action=" + action + ", numRetry=" + numReTry + ", currentRetry=" + currentRetry);
        if (isNeedRetry() && numReTry > 0 && currentRetry > 0) {
            currentRetry--;
            if (syncListener != null) {
                syncListener.onRetry(serial, syncTask, numReTry - currentRetry);
            }
            LogUtil.getInstance(context).log(logId, "Retry to connect to " + serial);
            Log.i(TAG, String.format("retry %s : %d ", syncTask, currentRetry));
            if (syncTask == SyncTask.CONNECT) {
                connect();
            } else {
                doTask(syncTask);
            }
        } else {
            // Out of retries: reports the connect failure once, removes the bond for LINK, then
            // continues past a failed STOP_STREAMING or drops the remaining steps.
            Log.d(TAG, "Stop retry to connect to " + serial + ". Reached maximum retry!");
            LogUtil.getInstance(context).log(logId, "Stop retry to connect to " + serial + ". Reached maximum retry!");
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onConnectFailed(serial);
                syncListener.onFail(action, serial, syncTask);

                if (action == Command.LINK) {
                    removeBond(currentDevice);
                }
            }

            if (syncTask == SyncTask.STOP_STREAMING) {
                doNext();
            } else {
                clearTask();
            }
        }
    }

    /**
     * Drops pending steps and resets action. A request already sent is not interrupted; its
     * callback may still call doNext, which then finds an empty queue.
     */
    private void clearTask() {
        if (taskQueue != null) {
            taskQueue.clear();
        }
        action = Command.UNKNOWN;
    }

    private boolean isCancelled = false;

    /**
     * Step most recently polled by doNext, or forced by reconnect and the connection callback.
     * Callbacks and timeouts check it to learn which step is in progress.
     */
    private SyncTask syncTask;

    /**
     * Service holding the cache of scanned devices and the last known location; closeProfile and
     * the scan worker use the cache.
     */
    private ButtonService buttonService;

    /**
     * Tracks HID state. Only events for this serial update hidState, but the listener hears about
     * every device's address. On connect it stops the reconnect task and scan, and when GATT is
     * also up clears the queue and restarts streaming 1 s later; during a SCAN step it also counts
     * as finding the device. On disconnect it forgets the profile for LOG_OUT, UNLINK or no
     * device, reconnects HID while GATT is up outside bolt control, or on API levels above 22
     * falls back to the bond-removal reconnect loop.
     */
    private ShineDevice.ShineHIDConnectionCallback mHidConnectionCallback = new ShineDevice.ShineHIDConnectionCallback() {
        @Override
        public void onHIDConnectionStateChanged(ShineDevice shineDevice, int state) {
            if (SyncProfile.this.serial.equals(shineDevice.getSerialNumber())) {
                hidState = state;
                if (currentDevice != null) {
                    gattState = currentDevice.getGattConnectionState();
                } else {
                    currentDevice = shineDevice;
                }
            }
            Log.d(TAG, "Inside SyncProfile.onHIDConnectionStateChanged - listener=" + syncListener + ", shineProfile(device)=" + shineDevice.getShineProfile());

            if (syncListener != null) {
                syncListener.onHidConnectionStateChangedMac(shineDevice.getAddress(), state);
            }

            String stateName = "";
            switch (state) {
                case BluetoothProfile.STATE_CONNECTED:
                    stopMarshmallowScanTimer();
                    stopScan();

                    stateName = "HID_CONNECTED";

                    if (currentDevice != null) {
                        gattState = currentDevice.getGattConnectionState();
                    }

                    if (gattState == BluetoothGatt.STATE_CONNECTED) {
                        // startStreaming builds its own queue, so clearing first drops the rest of
                        // the flow that was in progress.
                        clearTask();

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startStreaming();
                            }
                        }, 1000);
                    }

                    // A HID connection seen while scanning is passed to the worker as a retrieved
                    // device, so a match also sets hidState to connected.
                    if (syncTask == SyncTask.SCAN && scanWorker != null) {
                        Log.d(TAG, "Found HID connected device");
                        scanWorker.onDeviceFound(shineDevice, 0, true);
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    stateName = "HID_CONNECTING";
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    stateName = "HID_DISCONNECTING";
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    stateName = "HID_DISCONNECTED";

                    // Once the profile is being logged out or unlinked, or no device is known, the
                    // HID drop ends the session: profile, device and action are all cleared.
                    if (action == Command.LOG_OUT || action == Command.UNLINK || currentDevice == null) {
                        shineProfile = null;
                        SyncProfile.this.setCurrentDevice(null);
                        SyncProfile.this.action = Command.UNKNOWN;
                    } else if (mode != BleModeCommand.BOLT_CONTROL && gattState == BluetoothGatt.STATE_CONNECTED) {
                        Log.d(TAG, "Inside .mHidConnectionCallback hid is disconnected, try to reconnect");
                        hidConnect(currentDevice);
                    } else if (Build.VERSION.SDK_INT > 22 && mode != BleModeCommand.BOLT_CONTROL) {
                        handleMarshmallowDisconnect();
                    }
                    break;
            }
            Log.d(TAG, "onHIDConnectionStateChanged - serial=" + serial + ", hidState=" + stateName
                    + "_" + shineDevice.getSerialNumber() + ", gattState=" + gattState);
        }
    };

    /**
     * The only connect watchdog whose expiry is acted on; onConnectingTimedOut ignores any other
     * instance.
     */
    private ConnectingTimedOutTimerTask mCurrentConnectingTimeOutTimerTask = null;
    /**
     * Highest progress percentage sent so far. It starts at -1, so the first value, even 0.0, is
     * sent.
     */
    private float currentUpdateFirmwareProcess = -1;

    private ShineProfile.OTACallback mOtaCallback = new ShineProfile.OTACallback() {
        @DebugLog
        @Override
        public synchronized void onOTACompleted(ShineProfile.ActionResult result) {
            if (result == ShineProfile.ActionResult.SUCCEEDED) {
                Log.i(TAG, "Update firmware success");
                if (action == Command.EDIT) {
                    startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
                }
                otaState = OtaState.SUCCEEDED;
                currentRetry = numReTry;
                LogUtil.getInstance(context).log(logId, "OTA result: OK. " + deviceFirmwareVersion + "-->" + firmwareVersion);

                if (syncListener != null) {
                    syncListener.onUpdateFirmwareProgress(serial, 100);
                    syncListener.updateFirmwareSuccess(serial);
                }
                closeProfile();
                removeBond(currentDevice);
            } else {
                Log.i(TAG, "Update firmware failed - retry=" + otaRetry);
                otaStateTemp = OtaState.FAILED;
                if (action == Command.EDIT) {
                    startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
                }
                if (shineProfile != null) {
                    if (otaRetry >= MAX_OTA_FAILED) {
                        LogUtil.getInstance(context).log(logId, "OTA result: FAILED. " + shineProfile.getFirmwareVersion() + "-->" + firmwareVersion);
                    } else {
                        LogUtil.getInstance(context).log(logId, "OTA result: FAILED. " + shineProfile.getFirmwareVersion() + "-->" + firmwareVersion + ". Retry...");
                    }
                }

                if (otaRetry == MAX_OTA_FAILED) {
                    otaState = OtaState.FAILED;
                    shineProfile.interrupt(ActionID.OTA);
                    closeProfile();
                    if (syncListener != null) {
                        LogUtil.getInstance(context).setResultCode(logId, 2);
                        syncListener.updateFirmwareFailed(serial);
                    }
                }
                otaRetry++;
                Log.i(TAG, "Update firmware failed - retry=" + otaRetry + ", calling ota()");
                ota();
            }

        }

        @Override
        public void onOTAProgressChanged(final float progress) {
            float progressLogged = (int) (progress * 1000) / 10.0f;
            if (progressLogged > currentUpdateFirmwareProcess) {
                Log.d(TAG, "progress update firmware: " + progressLogged);
                currentUpdateFirmwareProcess = progressLogged;
                if (syncListener != null) {
                    syncListener.onUpdateFirmwareProgress(serial, progressLogged);
                }
            }
        }
    };

    private ShineProfile.StreamingCallback mStreamingCallback = new ShineProfile.StreamingCallback() {

        @Override
        public void onStreamingStarted(ShineProfile.ActionResult result) {
            Log.d(TAG, "Streaming started callback with result " + result);
            if (result == ShineProfile.ActionResult.SUCCEEDED) {
                LinkApplication.getListStreamingButton().add(serial);
                Log.d(TAG, "Add button " + serial + ", Total streaming button now is " + LinkApplication.getListStreamingButton().size());
                startCheckStreamingTimeoutTimer(STREAMING_TIMEOUT);
                if (syncListener != null) {
                    syncListener.onStartStreamingSuccess(serial);
                }
                doNext();
            } else {
                Log.d(TAG, "On button start streaming fail");
                if (syncListener != null) {
                    syncListener.onStartStreamingFail(serial);
                }
                Log.d(TAG, "Call .retry() from onStreamingStarted failed");
                retry();
            }
        }

        @DebugLog
        private void _playSuccessAnimation(int streamingCode) {
            if(shineProfile != null) {
                CustomModeEnum.AnimNumber animNumber;

                // streaming codes: 19 single, 20 double, 21 triple, 12 long, 22 double press and hold
                switch (streamingCode) {
                    case 19:
                        animNumber = CustomModeEnum.AnimNumber.SINGLE_CLICK_SUCCEEDED;
                        break;
                    case 20:
                        animNumber = CustomModeEnum.AnimNumber.DOUBLE_CLICK_SUCCEEDED;
                        break;
                    case 21:
                        animNumber = CustomModeEnum.AnimNumber.TRIPLE_PRESS_SUCCEEDED;
                        break;
                    case 12:
                        animNumber = CustomModeEnum.AnimNumber.LONG_PRESS_SUCCEEDED;
                        break;
                    case 22:
                        animNumber = CustomModeEnum.AnimNumber.DOUBLE_PRESS_N_HOLD_SUCCEEDED;
                        break;
                    default:
                        return;
                }

                shineProfile.startButtonAnimation((short) animNumber.getId(), (short) 1, new ShineProfile.ConfigurationCallback() {
                    @DebugLog
                    @Override
                    public void onConfigCompleted(ActionID actionID, ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> propertyTable) {

                    }
                });
            }
        }

        @DebugLog
        @Override
        public void onStreamingButtonEvent(int streamingCode) {
            Log.i(TAG, "syncListner=" + syncListener);
            if (syncListener != null) {
                syncListener.onStreamingButtonEvent(streamingCode, SyncProfile.this.serial);
            }

            Log.d(TAG, "on receive input event=" + streamingCode);
            ButtonType type = ButtonUtil.getInstance(context).bleCommandToButtonType(SyncProfile.this.mode);
            Log.i(TAG, "type=" + type);

            if (type == ButtonType.ACTIVITY || type == ButtonType.CUSTOM || type == ButtonType.PANIC) {
                if (is3rdMode) {
                    Gesture gesture;
                    // Same code table as _playSuccessAnimation; any other code ends handling
                    // without an animation.
                    switch (streamingCode) {
                        case 19:
                            gesture = Gesture.SINGLE_PRESS;
                            break;
                        case 20:
                            gesture = Gesture.DOUBLE_PRESS;
                            break;
                        case 21:
                            gesture = Gesture.TRIPLE_PRESS;
                            break;
                        case 12:
                            gesture = Gesture.LONG_PRESS;
                            break;
                        case 22:
                            gesture = Gesture.DOUBLE_LONG_PRESS;
                            break;
                        default:
                            return;
                    }

                    // Gallery entry for appId; the keys of its gesture map are the gestures that
                    // earn a success animation.
                    ButtonGallery buttonGallery = ButtonGalleryManager.getInstance(context).getButtonGalleryByAppId(SyncProfile.this.appId);

                    Log.d(TAG, "onStreamingButtonEvent appId " + appId + ",gesture " + gesture + ", " + buttonGallery);
                    if (buttonGallery != null) {
                        Set<Gesture> gestureList = buttonGallery.getGestureDescMap().keySet();
                        Log.d(TAG, "onStreamingButtonEvent gestureList " + gestureList);

                        if (gestureList.contains(gesture)) {
                            _playSuccessAnimation(streamingCode);
                        }

                    }

                } else {
                    // Looks up the stored mapping for this serial and streaming code; no mapping
                    // means nothing is done and no animation plays.
                    Mapping mapping = MappingUtil.getInstance(context).getMappingByButtonStreamingCode(SyncProfile.this.serial, streamingCode);

                    if (mapping == null) {
                        Log.e(TAG, "mapping is null");
                    } else {
                        boolean isOk = true;
                        switch (mapping.getAction()) {
                            // extraInfo is JSON with serialNumber, deviceModel and an integer
                            // gesture, which is turned into an event word: 1 single, 2 double, 3
                            // triple, 4 long. Any other number sends an empty word.
                            case Action.Apps.IF:
                                Log.d(TAG, "if: " + mapping.getExtraInfo());

                                try {
                                    JSONObject jsonObj = new JSONObject(mapping.getExtraInfo());

                                    String serialNumber = jsonObj.get("serialNumber").toString();
                                    String deviceModel = jsonObj.get("deviceModel").toString();
                                    int gesture = jsonObj.getInt("gesture");
                                    String gestureString = "";
                                    if (gesture == 4) {
                                        gestureString = "long";
                                    } else if (gesture == 3) {
                                        gestureString = "triple";
                                    } else if (gesture == 2) {
                                        gestureString = "double";
                                    } else if (gesture == 1) {
                                        gestureString = "single";
                                    }
                                    Log.d(TAG, "IFTTT: serialNumber=" + serialNumber + ", deviceModel=" + deviceModel + ", gesture=" + gesture);

                                    IFUtil ifUtil = new IFUtil(context);
                                    ifUtil.sendIFTTTToServerWithEventType(serialNumber, deviceModel, gestureString);
                                } catch (JSONException e) {
                                    Log.d(TAG, "IFTTT: crash");
                                    isOk = false;
                                    e.printStackTrace();
                                }
                                break;
                            // Needs non-empty token, hubId and activityId. If any is empty the
                            // whole handler returns at once, so no animation plays even though
                            // isOk is still true.
                            case Action.Apps.HARMONY:
                                Log.d(TAG, "HARMONY: " + mapping.getExtraInfo());

                                try {
                                    JSONObject jsonObj = new JSONObject(mapping.getExtraInfo());

                                    String harmonyToken = jsonObj.getString("token");
                                    String hubId = jsonObj.getString("hubId");
                                    String activityId = jsonObj.getString("activityId");
                                    if (harmonyToken == null || hubId == null || activityId == null || harmonyToken.equals("") || hubId.equals("") || activityId.equals("")) {
                                        return;
                                    }
                                    Log.d(TAG, "HARMONY: harmonyToken=" + harmonyToken + ", hubId=" + hubId + ", activityId=" + activityId);

                                    HarmonyUtil harmonyUtil = new HarmonyUtil(context);
                                    harmonyUtil.sendHarmonyCommandToServerWithHubId(harmonyToken, hubId, activityId);
                                } catch (JSONException e) {
                                    isOk = false;
                                    Log.d(TAG, "HARMONY: harmonyToken: crash");
                                    e.printStackTrace();
                                }
                                break;
                            // Sends to every entry of the contacts array, each converted with
                            // toString, using the token from the same JSON.
                            case Action.Apps.YO:
                                Log.d(TAG, "YO: " + mapping.getExtraInfo());

                                try {
                                    JSONObject jsonObj = new JSONObject(mapping.getExtraInfo());
                                    String yoToken = jsonObj.get("token").toString();
                                    Log.d(TAG, "YO: yoToken=" + yoToken);

                                    JSONArray jsonContacts = jsonObj.getJSONArray("contacts");
                                    Log.d(TAG, "YO: jsonContacts=" + jsonContacts.toString());

                                    ArrayList<String> listContacts = new ArrayList<>();

                                    for (int i = 0; i < jsonContacts.length(); i++) {
                                        listContacts.add(jsonContacts.get(i).toString());
                                    }

                                    Log.d(TAG, "YO: listContacts_size=" + listContacts.size());
                                    YoUtil yoUtil = new YoUtil(context);
                                    yoUtil.sendYoToContacts(listContacts, yoToken);
                                } catch (JSONException e) {
                                    isOk = false;
                                    e.printStackTrace();
                                }
                                break;
                            // Plays the ringtone described by the JSON extraInfo. This branch
                            // never clears isOk, so the animation follows.
                            case Action.Apps.RING_MY_PHONE:
                                Log.d(TAG, "ring my phone with sound=" + mapping.getExtraInfo());

                                Ringtone ringtone = Ringtone.fromJsonString(mapping.getExtraInfo());
                                SoundManager.getInstance(context).playRingtone(ringtone);
                                break;

                            // Launches the installed package. If it is not installed, its store
                            // page is opened through the market scheme and, when no activity
                            // handles that scheme, through the web store URL.
                            case Action.Apps.OPEN_APP:
                                Log.d(TAG, "Open app");
                                AppInfo appInfo = AppInfo.fromJSONString(mapping.getExtraInfo());
                                String appPackage = appInfo.getAppPackage();
                                if (context != null) {
                                    boolean isAppInstalled = AppUtil.isAppInstalled(context, appPackage);
                                    if (isAppInstalled) {
                                        Intent intent = null;
                                        if (appInfo.getAppName().equals("Google Map")) {
                                            // Create a Uri from an intent string. Use the result to create an Intent.
                                            Uri gmmIntentUri = Uri.parse("https://maps.google.com/maps?f=d&daddr=Suoi+Tien+Amusement+Park");

                                            intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
                                            intent.setAction(Intent.ACTION_VIEW);
                                            intent.setData(gmmIntentUri);
                                        } else {
                                            intent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
                                        }
                                        context.startActivity(intent);
                                    } else {
                                        try {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
                                        } catch (ActivityNotFoundException anfe) {
                                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
                                        }
                                    }
                                } else {
                                    isOk = false;
                                    Log.d(TAG, "Aplication Context is no longer exist. Cannot open app.");
                                }
                                break;

                            // Without a ready SIM, a broadcast asks the UI to show the SMS dialog,
                            // with unable_send_text 1 when the SMS permission is missing and 0
                            // otherwise. With a SIM but no permission the same broadcast with 1 is
                            // sent. Only with both are phoneNumber and message read from JSON and
                            // sent as a multipart SMS; divideMessage splits text longer than one
                            // SMS into parts.
                            case Action.Panic.SEND_MESSAGE:
                                Log.d(TAG, "SEND_MESSAGE - extraInfo=" + mapping.getExtraInfo());
                                Intent intentSendMessage = new Intent("com.evlaria.link.constants.ACTION_SHOW_DIALOG_SMS");
                                if (!DeviceUtils.simStateReady(context)) {
                                    if (PermissionUtils.smsPermission(context) == false) {
                                        Log.d(TAG, "SEND_MESSAGE - permission = disable");
                                        intentSendMessage.putExtra("unable_send_text", 1);
                                        context.sendBroadcast(intentSendMessage);
                                    } else {
                                        Log.d(TAG, "SEND_MESSAGE - permission = enable");
                                        intentSendMessage.putExtra("unable_send_text", 0);
                                        context.sendBroadcast(intentSendMessage);
                                    }
                                } else {

                                    if (PermissionUtils.smsPermission(context) == false) {
                                        Log.d(TAG, "SEND_MESSAGE - permission = disable");
                                        intentSendMessage.putExtra("unable_send_text", 1);
                                        context.sendBroadcast(intentSendMessage);
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject(mapping.getExtraInfo());
                                            String phoneNumber = jsonObject.getString("phoneNumber");
                                            String message = jsonObject.getString("message");

                                            if (phoneNumber == null || phoneNumber.isEmpty() || message == null || message.isEmpty()) {
                                                Log.d(TAG, "SEND_MESSAGE - phoneNumber == null || message == null");
                                            } else {
                                                try {
                                                    SmsManager smsManager = SmsManager.getDefault();
                                                    ArrayList<String> sms = smsManager.divideMessage(message);
                                                    smsManager.sendMultipartTextMessage(phoneNumber, null, sms, null, null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.d(TAG, "SEND_MESSAGE - sendTextMessage is ERROR");
                                                }
                                            }
                                        } catch (JSONException e1) {
                                            Log.d(TAG, "SEND_MESSAGE: exception=" + e1.toString());
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            // Places a call directly with ACTION_CALL. FLAG_ACTIVITY_NEW_TASK lets
                            // startActivity run from a non-Activity context. A missing permission
                            // or handler is logged, not rethrown, and isOk stays true.
                            case Action.Panic.MAKE_CALL:
                                Log.d(TAG, "MAKE_CALL - extraInfo=" + mapping.getExtraInfo());
                                try {
                                    JSONObject jsonObject = new JSONObject(mapping.getExtraInfo());
                                    String phoneNumber = jsonObject.getString("phoneNumber");
                                    if (phoneNumber == null || phoneNumber.isEmpty()) {
                                        Log.d(TAG, "MAKE_CALL - phoneNumber == null");
                                    } else {
                                        try {
                                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(callIntent);
                                        } catch (ActivityNotFoundException | SecurityException ex) {
                                            Log.d(TAG, "MAKE_CALL: exception=" + ex.toString());
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    Log.d(TAG, "MAKE_CALL: exception=" + e.toString());
                                    e.printStackTrace();
                                }
                                break;
                            // Same SIM and permission checks as SEND_MESSAGE. When both pass, the
                            // service is flagged as sharing location and its last known location
                            // is texted to phoneNumber.
                            case Action.Panic.SHARE_LOCATION:
                                Log.d(TAG, "SHARE_LOCATION - extraInfo=" + mapping.getExtraInfo());
                                Intent intent = new Intent("com.evlaria.link.constants.ACTION_SHOW_DIALOG_SMS");
                                // Check Sim card
                                if (!DeviceUtils.simStateReady(context)) {
                                    if (PermissionUtils.smsPermission(context) == false) {
                                        Log.d(TAG, "SHARE_LOCATION - permission = disable");
                                        intent.putExtra("unable_send_text", 1);
                                        context.sendBroadcast(intent);
                                    } else {
                                        Log.d(TAG, "SHARE_LOCATION - permission = enable");
                                        intent.putExtra("unable_send_text", 0);
                                        context.sendBroadcast(intent);
                                    }
                                } else {
                                    // Check permission SMS
                                    if (PermissionUtils.smsPermission(context) == false) {
                                        Log.d(TAG, "SHARE_LOCATION - permission = disable");
                                        intent.putExtra("unable_send_text", 1);
                                        context.sendBroadcast(intent);
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject(mapping.getExtraInfo());
                                            String phoneNumber = jsonObject.getString("phoneNumber");
                                            Location currentLocation = buttonService.getLastKnowLocation();
                                            buttonService.setIsShareLocation(true);
                                            sendSMSShareLocation(currentLocation, phoneNumber);
                                        } catch (JSONException e) {
                                            Log.d(TAG, "SHARE_LOCATION: exception=" + e.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                break;
                            default:
                                isOk = false;
                                break;
                        }

                        if (isOk) {
                            _playSuccessAnimation(streamingCode);
                        }

                    }
                }
            }
        }

        // Builds a map link at zoom 16 from latitude and longitude: a Google Maps link when Play
        // services reports SUCCESS, another map service's link otherwise. The localized label is
        // put in front when context is present. A null location or empty number sends nothing.
        public void sendSMSShareLocation(Location location, String phoneNumber) {
            // Determine Url (depends if Google services are installed)
            if (location == null) {
                Log.d(TAG, "SHARE_LOCATION - location == null");
            } else if (phoneNumber == null || phoneNumber.isEmpty()) {
                Log.d(TAG, "SHARE_LOCATION - phoneNumber == null || message == null");
            } else {
                String url;
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) { // Google Play services not available
                    Log.d(TAG, "SHARE_LOCATION - BAIDU_MAP");
                    url = String.format("http://map.baidu.com/?l=16&tn=B_NORMAL_MAP&c=%s&s=g%s", location.getLatitude(), location.getLongitude());
                } else {
                    Log.d(TAG, "SHARE_LOCATION - GG_MAP");
                    url = String.format("https://www.google.com/maps/@%s,%s,16z", location.getLatitude(), location.getLongitude());
                }
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    if (context != null) {
                        String location_message = context.getResources().getString(R.string.my_current_location);
                        url = location_message + ": " + url;
                    }
                    ArrayList<String> sms = smsManager.divideMessage(url);
                    smsManager.sendMultipartTextMessage(phoneNumber, null, sms, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "SHARE_LOCATION - sendTextMessage is ERROR");
                }
            }
        }

        @Override
        public void onStreamingStopped(ShineProfile.ActionResult result) {
            Log.d(TAG, "Streaming stopped callback with result " + result);
            if (result == ShineProfile.ActionResult.SUCCEEDED || result == ShineProfile.ActionResult.INTERRUPTED) {
                LinkApplication.getListStreamingButton().remove(serial);
                Log.d(TAG, "Remove streaming button " + serial + "Current total button streaming is" + LinkApplication.getListStreamingButton().size());
                stopCheckStreamingTimeoutTimer();
                doNext();
            } else {
                Log.d(TAG, "On button stop streaming fail");
                Log.d(TAG, "Call .retry() from onStreamingStoped failed");
                currentRetry = DEFAULT_TRY_RECONNECT;
                retry();
            }
        }

        @Override
        public void onHeartbeatReceived() {
            Log.d(TAG, "On heartbeat received - serial=" + serial);
            startCheckStreamingTimeoutTimer(STREAMING_TIMEOUT);
        }
    };

    /**
     * Callback for the SYNC step: data reads are ignored, and completion advances on success or
     * retries on failure.
     */
    private ShineProfile.SyncCallback mSyncCallback = new ShineProfile.SyncCallback() {
        @Override
        public void onSyncDataRead(final SyncResult result, Bundle extra, MutableBoolean mutableBoolean) {

        }

        @Override
        public void onSyncCompleted(ShineProfile.ActionResult result) {
            if (result == ShineProfile.ActionResult.SUCCEEDED) {
                Log.i(TAG, "Sync success");
                doNext();
            } else {
                Log.i(TAG, "Sync failed");
                Log.d(TAG, "Call .retry() from onSyncCompleted failed");
                retry();
            }
        }
    };

    /**
     * One callback for every profile configuration request. It dispatches on the ActionID to the
     * matching handler, and that handler decides whether the flow advances, retries or fails.
     */
    private ShineProfile.ConfigurationCallback mConfigurationCallback = new ShineProfile.ConfigurationCallback() {
        @Override
        public void onConfigCompleted(ActionID actionID, ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> propertyTable) {
            Log.d(TAG, "onConfigCompleted=" + actionID + ", result=" + result + ", hashtable=" + propertyTable);
            switch (actionID) {
                case READ_REMOTE_RSSI:
                    if (propertyTable != null && propertyTable.containsKey(ShineProperty.RSSI)) {
                        int rssi = (Integer) propertyTable.get(ShineProperty.RSSI);
                        onReadRssiCompleted(result, rssi);
                    }
                    break;
                // Cancels the 10 s watchdog armed by getConfigParam. Without a configuration in
                // the table the step is skipped without notifying the listener.
                case GET_CONFIGURATION:
                    stopConfigCallbackTimer();
                    if (propertyTable != null && propertyTable.containsKey(ShineProperty.SHINE_CONFIGURATION_SESSION)) {
                        ConfigurationSession configurationSession = (ConfigurationSession) propertyTable.get(ShineProperty.SHINE_CONFIGURATION_SESSION);
                        ShineConfiguration shineConfiguration = null;
                        if (configurationSession != null) {
                            shineConfiguration = configurationSession.mShineConfiguration;
                        }
                        onGetConfigurationCompleted(result, shineConfiguration);
                    } else {
                        doNext();
                    }
                    break;
                case SET_CONFIGURATION:
                    onSetConfigurationCompleted(result);
                    break;
                case SET_WRIST_FLICK_STATE:
                    onChangeWristFlick(isWristFlick, result);
                    break;
                case GET_WRIST_FLICK_STATE:
                    // A result without the state skips the listener report and advances.
                    if (propertyTable != null && propertyTable.containsKey(ShineProperty.WRIST_FLICK_STATE)) {
                        isWristFlick = (Boolean) propertyTable.get(ShineProperty.WRIST_FLICK_STATE);
                        onReadWristFlick(isWristFlick, result);
                    } else {
                        doNext();
                    }
                    break;
                case SET_PASSCODE:
                    onSetPassCodeCompleted(result);
                    break;
                // All five mapping-related results share one handler, which keeps writing
                // tmpMappingList before advancing.
                case MAP_EVENT_ANIMATION:
                case UNMAP_EVENT:
                case UNMAP_ALL_EVENTS:
                case EXECUTE_CUSTOM_COMMAND:
                case SET_CUSTOM_MODE:
                    onSetMappingCompleted(result);
                    break;
                case ANIMATE:
                    onPlayAnimationCompleted(result);
                    break;
                case STOP_ANIMATING:
                    onStopAnimationSucceed(result);
                    break;
                case CHANGE_SERIAL_NUMBER:
                    onChangeSerialNumberCompleted(result);
                    break;
                case ADD_GROUP_ID:
                    onSetGroupIdCompleted(result);
                    break;
                // Cancels the 10 s watchdog. A missing parameter table reaches the same handler
                // with null, and that handler always advances.
                case GET_CONNECTION_PARAMETERS:
                    Log.d(TAG, "mConfigurationCallback: GET_CONNECTION_PARAMETERS");
                    stopConfigCallbackTimer();
                    if (propertyTable != null && propertyTable.containsKey(ShineProperty.CONNECTION_PARAMETERS)) {
                        ShineConnectionParameters connectionParameters = (ShineConnectionParameters) propertyTable.get(ShineProperty.CONNECTION_PARAMETERS);
                        onGetConnectionParametersCompleted(result, connectionParameters);
                    } else {
                        onGetConnectionParametersCompleted(result, null);
                    }
                    break;
                case SET_CONNECTION_PARAMETERS:
                    Log.d(TAG, "mConfigurationCallback: SET_CONNECTION_PARAMETERS");
                    stopConfigCallbackTimer();
                    onSetConnectionParametersCompleted(result);
                    break;
                case SET_FLASH_BUTTON_MODE:
                    onSetButtonModeCompleted(result);
                    break;
                case GET_FLASH_BUTTON_MODE:
                    // A missing mode is passed on as 0.
                    if (propertyTable != null && propertyTable.containsKey(ShineProperty.FLASH_BUTTON_MODE)) {
                        int mode = (Integer) propertyTable.get(ShineProperty.FLASH_BUTTON_MODE);
                        onGetButtonModeCompleted(result, mode);
                    } else {
                        onGetButtonModeCompleted(result, 0);
                    }
                    break;
                case ACTIVATE:
                    onActivateCompleted(result);
                    break;
            }
        }
    };

    private ShineProfile.ConnectionCallback mConnectionCallback = new ShineProfile.ConnectionCallback() {
        @Override
        public void onConnectionStateChanged(ShineProfile shineProfile, State gattState) {

            Log.i(TAG, "connection gattState: " + gattState + ", currentDevice=" + currentDevice + ", syncTask=" + ((syncTask != null) ? syncTask.name() : ""));
            Thread threadStopTimer = new Thread(new Runnable() {
                @Override
                public void run() {
                    stopConnectionTimeOutTimer();
                }
            });
            threadStopTimer.start();

            if (isFailed || isCancelled || action == Command.UNLINK) {
                doNext();
                return;
            }

            switch (gattState) {
                case CONNECTED:
                    // A successful link resets the reconnect counter.
                    numTryReconnect = DEFAULT_TRY_RECONNECT;
                    if (currentDevice != null) {
                        if (shineProfile == null) {
                            shineProfile = currentDevice.getShineProfile();
                        }
                        Log.e("xxx", shineProfile + "__" + syncListener);

                        currentDevice.registerHIDConnectionCallback(mHidConnectionCallback);
                        if (shineProfile != null && syncListener != null) {
                            // If the queue has already reached PLAY_ANIMATION, the animation is
                            // started here and syncTask becomes DONE, which is not CONNECT, so the
                            // code below takes the retry path.
                            if (syncTask == SyncTask.PLAY_ANIMATION) {
                                syncTask = SyncTask.DONE;
                                synchronized (locker) {
                                    shineProfile.playAnimation(mConfigurationCallback);
                                }
                            }

                            Log.i(TAG, "Connect success");
                            SyncProfile.this.gattState = BluetoothProfile.STATE_CONNECTED;
                            if (currentDevice != null) {
                                macAddress = currentDevice.getAddress();
                            }
                            syncListener.onConnectSuccess(serial);
                            // nextTask if current task is Connect
                            if (syncTask == SyncTask.CONNECT) {
                                doNext();
                            } else {
                                Log.d(TAG, "Call .retry() from onConnectionStateChanged, state: Connected, syncTask != Connect = " + syncTask);
                                retry();
                            }
                        }

                        // A device that connected but offers no profile is reported as a connect
                        // failure and retried.
                        if (shineProfile == null && syncListener != null) {
                            syncListener.onConnectFailed(serial);
                            Log.d(TAG, "Call .retry() from onConnectionStateChanged, state: Connected, shineProfile == null");
                            retry();
                        }
                    } else {
                        Log.e(TAG, "Error currentDevice is null");
                    }
                    break;
                case CLOSED:
                    if (syncListener != null) {
                        syncListener.onGattDisconnected(serial);
                    }

                    // The GATT link is gone, so the serial no longer counts as streaming.
                    SyncProfile.this.gattState = BluetoothProfile.STATE_DISCONNECTED;
                    LinkApplication.getListStreamingButton().remove(serial);

                    // A CLOSE step ends here: the close it asked for has completed.
                    if (syncTask == SyncTask.CLOSE) {
                        doNext();
                        return;
                    }

                    // With Bluetooth off no reconnect is attempted; only the streaming watchdog is
                    // stopped.
                    if (!BluetoothUtils.isBluetoothEnable()) {
                        Log.d(TAG, "Shine is closed, Bluetooth is disabled, Stop check streaming timer!");
                        stopCheckStreamingTimeoutTimer();
                        return;
                    }

                    Log.d(TAG, "Shine is close. Current task=" + syncTask);
                    Thread threadCloseProfile = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            closeProfile();
                        }
                    });
                    threadCloseProfile.start();

                    // Only one delayed handler is scheduled per burst of CLOSED events; it clears
                    // isWaitingHandlerToRun when it has run.
                    if (syncTask != null) {
                        Log.d(TAG, "Shine is close. Current task=" + syncTask + ", run handler after 5s");
                        LogUtil.getInstance(context).log(logId, "Shine is closed, try to reconnect after 5 secs");
                        if (!isWaitingHandlerToRun) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (syncTask != null) {
                                        Log.d(TAG, "Shine is close. run handler after 5s -> after 5s, syncTask: " + syncTask.name() + ",isCancelled: " + isCancelled);
                                    }
                                    // The device is cleared before reconnecting, so the next SCAN
                                    // step has to find it again.
                                    setCurrentDevice(null);
                                    // A failed OTA attempt is reported here, after its link has
                                    // dropped, and the marker is reset so it is reported once.
                                    if (action == Command.OTA && syncListener != null && otaStateTemp == OtaState.FAILED) {
                                        otaStateTemp = OtaState.NONE;
                                        syncListener.updateFirmwareFailed(serial);
                                    }
                                    // CONNECT steps and bolt-parameter flows use the retry budget;
                                    // any other step restarts the full connect flow.
                                    if (syncTask == SyncTask.CONNECT || action == Command.SET_BOLT_PARAMS) {
                                        // try to reconnect
                                        Log.d(TAG, "Call .retry() from onConnectionStateChanged, state: Closed, syncTask == Connect");
                                        retry();
                                    } else {
                                        if (syncTask != null) {
                                            Log.d(TAG, "onConnectionStateChanged Shine is close. run handler after 5s -> after 5s, syncTask: " + syncTask.name() + ",isCancelled: " + isCancelled + ", run connect()");
                                        }
                                        connect();
                                    }
                                    isWaitingHandlerToRun = false;
                                }
                            }, 5000);
                        }
                        isWaitingHandlerToRun = true;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts one step. Bluetooth being off fails the whole flow once and forgets the device. Each
     * case either sends a request whose callback advances the queue, or calls doNext itself when
     * there is nothing to wait for, as REMOVE_BOND and HID_DISCONNECT do. A null task is logged
     * and ignored.
     */
    private void doTask(final SyncTask task) {
        Log.i(TAG, "DO " + task + ", serial=" + serial);

        if (task == null) {
            Log.e(TAG, "Inside SyncProfile.doTask syncTask is null");
            return;
        }

        if (!BluetoothUtils.isBluetoothEnable()) {
            Log.e(TAG, "Inside SyncProfile.doTask(" + task + ") - Bluetooth is disabled.");
            LogUtil.getInstance(context).error(logId, "Bluetooth is disabled");
            clearTask();
            setCurrentDevice(null);
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
            return;
        }

        switch (task) {
            case SCAN:
                scan();
                break;
            case BOND:
                createBond();
            case CONNECT:
                connect(currentDevice);
                break;
            // HID_CONNECT advances without waiting for the HID callback; the link's later state
            // arrives through mHidConnectionCallback.
            case HID_CONNECT:
                hidConnect(currentDevice);
                // In bolt-control mode hidConnect already advances the queue.
                if (currentDevice == null || mode != BleModeCommand.BOLT_CONTROL) {
                    doNext();
                }
                break;
            case HID_DISCONNECT:
                hidDisconnect(currentDevice);
                doNext();
                break;
            case REMOVE_BOND:
                removeBond(currentDevice);
                doNext();
                break;
            case SET_GROUP_ID:
                doSetGroupId();
                break;
            case SET_PASSCODE:
                doSetPassCode();
                break;
            case ACTIVATE:
                activate();
                break;
            case PLAY_ANIMATION:
                doPlayAnimation();
                break;
            case SYNC:
                startSync();
                break;
            // Reads the device version and, when the firmware table holds a record for the fixed
            // model key with a version, uses that version as the target. If the device is behind,
            // the set-config deadline is stopped and the listener is asked for firmware bytes:
            // bytes start updateOTA, null skips the update and advances. Otherwise otaState
            // becomes SUCCEEDED, the listener hears the firmware is current, and the flow
            // advances.
            case CHECK_FIRMWARE:
                synchronized (locker) {
                    if (shineProfile != null) {
                        deviceFirmwareVersion = shineProfile.getFirmwareVersion();
                        LogUtil.getInstance(context).log(logId, "Checking firmware. Device version: " + deviceFirmwareVersion + ", latest: " + firmwareVersion);

                        Firmware firmware = new FirmwaresDataSource(context).getFirmwareByModel("FL.2.1");
                        if (firmware != null && firmware.getVersionNum() != null) {
                            Log.i(TAG, "firmware version: " + firmware.getVersionNum() + ", deviceFirmwareVersion=" + deviceFirmwareVersion);
                            firmwareVersion = firmware.getVersionNum();
                        }
                        final boolean isLatest = isLatestFirmWare(firmwareVersion, deviceFirmwareVersion);
                        if (!isLatest) {
                            // firmware is older and notify
                            LogUtil.getInstance(context).log(logId, "Update firmware is required");
                            stopSetConfigTimeOutTimer();
                            FirmwareUpdaterListener firmwareUpdaterListener = new FirmwareUpdaterListener() {
                                @Override
                                public void onUpdateFirmware(byte[] firmwareData) {
                                    if (firmwareData != null) {
                                        updateOTA(firmwareData);
                                    } else {
                                        doNext();
                                    }
                                }
                            };
                            if (syncListener != null) {
                                syncListener.onNeedUpdateFirmware(serial, firmwareUpdaterListener);
                            }
                        } else {
                            // firmware is latest
                            LogUtil.getInstance(context).log(logId, "Current firmware is latest");
                            otaState = OtaState.SUCCEEDED;
                            if (syncListener != null) {
                                syncListener.onFirmwareLatest(serial);
                            }
                            doNext();
                        }
                    } else {
                        Log.d(TAG, "Checking firmware, shineProfile is NULL");
                    }
                }
                break;
            // SET_CONFIG_PARAM writes the stored session unchanged; ENABLE_CLOCK calls the same
            // method with the clock flag, which builds a fresh configuration instead.
            case SET_CONFIG_PARAM:
                setConfigParam(configurationSession, false);
                break;
            case GET_WRIST_FLICK_STATE:
                getWristFlickState();
                break;
            case ENABLE_CLOCK:
                setConfigParam(configurationSession, true);
                break;
            case DISABLE_CLOCK:
                disableClock();
                break;
            case SET_CONNECT_PARAM:
                setConnectParam(connectionParameters);
                break;
            case GET_CONNECT_PARAM:
                getConnectionParam();
                break;

            case GET_CONFIG_PARAM:
                getConfigParam();
                break;
            // mode holds the BLE command; startSetMode skips values of 0 or below.
            case SET_MODE:
                startSetMode((short) SyncProfile.this.mode);
                break;
            case GET_MODE:
                startGettingFlashButtonMode();
                break;
            case START_STREAMING:
                doStartSreamingButton();
                break;
            case STOP_STREAMING:
                doStopStreamingButton();
                break;
            case SET_MAPPING:
                doSetMapping();
                break;
            case CLEAR_MAPPING:
                Log.d(TAG, "doTask: CLEAR_MAPPING = " + shouldClearMapping);
                if (shouldClearMapping) {
                    doClearMapping();
                } else {
                    doNext();
                }
                break;
            case ENABLE_WRIST_FLICK:
                doEnableWristFlick(true);
                break;
            case DISABLE_WRIST_FLICK:
                doEnableWristFlick(false);
                break;
            case CLOSE:
                closeProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Watchdog for requests that might never call back: after the delay it cancels itself and
     * skips the step with doNext. The matching callback must call stopConfigCallbackTimer so the
     * step is not advanced twice.
     */
    private void startConfigCallbackTimer(long milliseconds) {
        Log.d(TAG, "startConfigCallbackTimer with " + milliseconds + "millisecs");
        mTaskTimeoutTimer = new Timer("ConfigCallback", true);
        mConfigTaskTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                stopConfigCallbackTimer();
                doNext();
            }
        };
        mTaskTimeoutTimer.schedule(mConfigTaskTimeoutTask, milliseconds);
    }

    /**
     * Cancels both the Timer and the task so a pending skip cannot run after the callback has
     * already advanced the flow.
     */
    private void stopConfigCallbackTimer() {
        Log.d(TAG, "stopConfigCallbackTimer");
        if (mTaskTimeoutTimer != null) {
            mTaskTimeoutTimer.cancel();
        }
        if (mConfigTaskTimeoutTask != null) {
            mConfigTaskTimeoutTask.cancel();
        }
    }

    /**
     * Stops the current animation; the STOP_ANIMATING result is only logged and does not touch the
     * queue.
     */
    private synchronized void doStopPlutoAnimation() {
        if (shineProfile != null) {
            shineProfile.stopPlayingAnimation(mConfigurationCallback);
        }
    }

    /**
     * When not connected it reports a failed change to the listener at once and starts the connect
     * flow, which has no wrist-flick write of its own. When connected it sends the change and, if
     * HID is down, reconnects HID after it.
     */
    public void enableWristFlick() {
        if (currentDevice != null) {
            Log.d(TAG, "START ENABLE WRIST FLICK FOR " + serial + ", gattState=" + gattState);
            if (gattState != BluetoothGatt.STATE_CONNECTED) {
                onChangeWristFlick(true, ShineProfile.ActionResult.FAILED);
                connect();
            } else {
                if (hidState == BluetoothProfile.STATE_CONNECTED) {
                    taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                    taskQueue.offer(SyncTask.ENABLE_WRIST_FLICK);
                    doNext();
                } else {
                    taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                    taskQueue.offer(SyncTask.ENABLE_WRIST_FLICK);
                    taskQueue.offer(SyncTask.HID_CONNECT);
                    doNext();
                }
            }
        } else {
            onChangeWristFlick(true, ShineProfile.ActionResult.FAILED);
            connect();
        }
    }

    /**
     * Same routing as enableWristFlick, but no failure is reported when it has to connect first.
     */
    public void disableWristFlick() {
        if (currentDevice != null) {
            Log.d(TAG, "START ENABLE WRIST FLICK FOR " + serial + ", gattState=" + gattState);
            if (gattState != BluetoothGatt.STATE_CONNECTED) {
                connect();
            } else {
                if (hidState == BluetoothProfile.STATE_CONNECTED) {
                    taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                    taskQueue.offer(SyncTask.DISABLE_WRIST_FLICK);
                    doNext();
                } else {
                    taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                    taskQueue.offer(SyncTask.DISABLE_WRIST_FLICK);
                    taskQueue.offer(SyncTask.HID_CONNECT);
                    doNext();
                }
            }
        } else {
            connect();
        }
    }

    /**
     * isWristFlick is set before the write because the SET_WRIST_FLICK_STATE callback reports that
     * field as the requested value.
     */
    private synchronized void doEnableWristFlick(boolean enable) {
        if (shineProfile != null) {
            isWristFlick = enable;
            shineProfile.setWristFlickState(enable, mConfigurationCallback);
        }
    }

    @DebugLog
    private synchronized void closeProfile() {
        if (shineProfile != null) {
            try {
                shineProfile.close();
            } catch (Exception e) {
                Log.e(TAG, "Crash inside: closeProfile: " + e.toString());
            }
            shineProfile = null;
        }
        buttonService.removeScannedDevice(serial);
    }

    /**
     * A command of 0 or below, or no profile, skips the write and advances; otherwise
     * onSetButtonModeCompleted advances.
     */
    private synchronized void startSetMode(short mode) {
        if (mode > 0 && shineProfile != null) {
            Log.d(TAG, "Setting mode to " + ButtonUtil.getInstance(context).bleCommandToButtonType(mode) + ", value=" + mode);
            LogUtil.getInstance(context).log(logId, "Setting mode to " + ButtonUtil.getInstance(context).bleCommandToButtonType(mode) + ", value " + mode);
            shineProfile.setFlashButtonMode(FlashButtonMode.get(mode), mConfigurationCallback);
        } else {
            Log.d(TAG, "Setting mode to " + ButtonUtil.getInstance(context).bleCommandToButtonType(mode) + ", shineProfile=" + shineProfile);
            LogUtil.getInstance(context).error(logId, "Setting mode to " + ButtonUtil.getInstance(context).bleCommandToButtonType(mode) + ". ShineProfile is NULL");
            doNext();
        }
    }

    /**
     * The result arrives as GET_FLASH_BUTTON_MODE, and on success replaces mode with the button's
     * value.
     */
    private synchronized void startGettingFlashButtonMode() {
        shineProfile.getFlashButtonMode(mConfigurationCallback);
    }

    /**
     * Starts bonding only when not already bonded, then advances without waiting for bonding to
     * finish.
     */
    private void createBond() {
        if (currentDevice != null && currentDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            currentDevice.createBond();
        }
        doNext();
    }

    /**
     * Cancels any running worker before starting a new one, because an AsyncTask instance can be
     * executed only once.
     */
    private void scan() {
        stopScan();

        scanWorker = new ShineDeviceScanWorker();
        scanWorker.execute();

    }

    /**
     * Cancels the worker's timer and adapter scan, then wakes the worker's end-of-scan wait on
     * locker if one is in progress.
     */
    private void stopScan() {
        if (scanWorker != null) {
            scanWorker.doCancel(true);
        }

        if (locker != null) {
            synchronized (locker) {
                locker.notify();
            }
        }
    }

    /**
     * Opens GATT. An already connected profile advances at once. Otherwise any stale profile is
     * closed, an existing bond is removed for LINK, and a 200 ms pause follows. The device's own
     * profile then decides: none or CLOSED connects afresh, CONNECTING is closed and restarted,
     * CONNECTED reports success and advances. New connections arm the connect watchdog and finish
     * in mConnectionCallback. With no currentDevice the step is skipped. Returns whether a profile
     * now exists.
     */
    private synchronized boolean connect(ShineDevice device) {
        Log.d(TAG, "Inside SyncProfile.connect - currentDevice=" + currentDevice + ", shineProfile=" + shineProfile);
        if (currentDevice != null) {
            if (shineProfile != null && shineProfile.getState() == State.CONNECTED) {
                gattState = BluetoothGatt.STATE_CONNECTED;
                doNext();
                return true;
            }
            if (device != null) {
                if (shineProfile != null) {
                    closeProfile();
                }
                if (device.getBondState() == BluetoothDevice.BOND_BONDED && action == Command.LINK) {
                    device.removeBond();
                }

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }

                Log.d(TAG, "Connect with " + serial);
                LogUtil.getInstance(context).log(logId, "Connecting with " + serial);
                shineProfile = device.getShineProfile();
                if (shineProfile == null) {
                    shineProfile = device.connectProfile(context, false, mConnectionCallback);
                    startConnectionTimeOutTimer();
                } else if (shineProfile.getState() == State.CONNECTED) {
                    Log.e(TAG, "This device is already connected!");
                    LogUtil.getInstance(context).log(logId, "Device " + serial + " is already connected");

                    if (currentDevice != null) {
                        macAddress = currentDevice.getAddress();
                    }

                    gattState = BluetoothGatt.STATE_CONNECTED;
                    if (syncListener != null) {
                        syncListener.onConnectSuccess(serial);
                    }
                    doNext();
                } else if (shineProfile.getState() == State.CONNECTING) {
                    Log.e(TAG, "This device is being connected");
                    LogUtil.getInstance(context).log(logId, "Device " + serial + " is being connected");
                    shineProfile.close();
                    shineProfile = device.connectProfile(context, false, mConnectionCallback);
                    startConnectionTimeOutTimer();
                } else if (shineProfile.getState() == State.CLOSED) {
                    Log.e(TAG, "This device is disconnected - Reconnect");
                    shineProfile = device.connectProfile(context, false, mConnectionCallback);
                    startConnectionTimeOutTimer();
                }
            } else {
                LogUtil.getInstance(context).error(logId, "Connecting with device " + serial + ". FAILED: shine device is null");
                Log.d(TAG, "Failed : shine device is null");
            }
        } else {
            doNext();
        }

        if (shineProfile != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the HID link. Bolt control needs none: HID is dropped and the queue advances here,
     * which is why doTask does not advance again for that mode. A profile whose model is "FL.2.0"
     * skips HID and returns false. If HID is already connected, only the callback is registered
     * and true is returned. A null device returns false.
     */
    private boolean hidConnect(ShineDevice device) {
        boolean ret = false;
        if (device == null) {
            Log.d(TAG, "Failed : shine device is null");
            LogUtil.getInstance(context).error(logId, "HID connect to " + serial + ". ShineDevice is NULL");
        } else if (mode == BleModeCommand.BOLT_CONTROL) {
            Log.i(TAG, "HID Connect is not necessary for BOLT_CONTROL. doNext...");
            device.hidDisconnect();
            doNext();
            ret = true;
        } else {
            if (shineProfile != null) {
                synchronized (locker) {
                    if ("FL.2.0".equalsIgnoreCase(shineProfile.getModelNumber())) {
                        Log.d(TAG, "Inside SyncProfile.hidConnect - Serial=" + serial + ". HID connect with normal flash is unnecessary, skip this step");
                        return ret;
                    }
                }
            }

            Log.d(TAG, "HID_Connect with " + device.getSerialNumber());
            LogUtil.getInstance(context).log(logId, "HID connect to " + serial);
            device.registerHIDConnectionCallback(mHidConnectionCallback);
            if (hidState == BluetoothProfile.STATE_CONNECTED) {
                ret = true;
            } else {
                ret = device.hidConnect();
            }

            Log.d(TAG, "Inside SyncProfile.hidConnect - result=" + ret);
            LogUtil.getInstance(context).log(logId, "HID connect result: " + ret);
        }

        return ret;
    }

    /**
     * Registers the HID callback first so the resulting disconnect event is seen, then returns the
     * device's result; a null device returns false.
     */
    private boolean hidDisconnect(ShineDevice device) {
        boolean ret = false;
        if (device == null) {
            Log.d(TAG, "Failed : shine device is null");
        } else {
            Log.d(TAG, "HID_Disconnect with " + device.getSerialNumber());
            device.registerHIDConnectionCallback(mHidConnectionCallback);
            ret = device.hidDisconnect();
        }

        return ret;
    }

    /**
     * For two manufacturers matched by name it does nothing and returns true. On other devices it
     * removes the bond and also clears currentDevice, so later steps in the same flow find no
     * device. A null device returns false.
     */
    private boolean removeBond(ShineDevice device) {
        boolean ret = false;

        Log.d(TAG, "Manufacturer: " + Build.MANUFACTURER.toLowerCase());

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("samsung") || manufacturer.contains("lge")) {
            ret = true;
        } else {
            if (device == null) {
                Log.d(TAG, "Failed : shine device is null");
            } else {
                Log.d(TAG, "RemoveBond with " + device.getSerialNumber());
                ret = device.removeBond();
                setCurrentDevice(null);
            }
        }
        return ret;
    }

    /**
     * True when the target version string equals the device version. For an EDIT in CUSTOM mode it
     * also requires bolt-control support. With no device version it returns true, so an unknown
     * version never asks for an update, while a null target with a known device version returns
     * false. For two device families it also refreshes isSupportActivityTagging.
     */
    private synchronized boolean isLatestFirmWare(String firmwareStr, String deviceFirmware) {
        boolean ret = true;

        Log.d(TAG, "SyncProfile firmware version is " + firmwareStr + "version device fw version is " + deviceFirmware);
        if (DeviceCheckerUtils.getInstance(context).isPluto(serial)
                || DeviceCheckerUtils.getInstance(context).isBMW(serial)
                ) {
            isSupportActivityTagging = FirmwareUtils.getInstance(context).isFirmwareSupportActivityTagging(shineProfile.getModelNumber(), deviceFirmware);
        }
        boolean isFWLatest = firmwareStr != null && firmwareStr.equals(deviceFirmware);

        if (deviceFirmware != null) {
            if (action == Command.EDIT && mode == BleModeCommand.CUSTOM && shineProfile != null) {
                boolean isSupportBolt = FirmwareUtils.getInstance(context).isFirmwareSupportBoltControl(shineProfile.getModelNumber(), deviceFirmware);
                if (isFWLatest && isSupportBolt) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return isFWLatest;
            }
        }
        return ret;
    }

    /**
     * Announces the update to the listener, then flashes the bytes when a profile exists; progress
     * and completion arrive on mOtaCallback.
     */
    public synchronized void updateOTA(byte[] firmwareData) {
        if (syncListener != null) {
            syncListener.startUpdateFirmware(serial);
        }
        if (shineProfile != null) {
            Log.i(TAG, "start OTA");
            otaState = OtaState.UPDATING;
            LogUtil.getInstance(context).log(logId, "Start OTA");
            shineProfile.ota(firmwareData, mOtaCallback);
        }
    }

    /**
     * Marks the step as CONNECT and closes the profile, so the CLOSED event takes the retry path 5
     * s later.
     */
    private synchronized void reconnect() {
        if (shineProfile != null) {
            Log.i(TAG, "start reconnect");
            syncTask = SyncTask.CONNECT;
            shineProfile.close();
        }
    } 

    /**
     * Arms the 10 s watchdog so a missing callback cannot stall the flow; the
     * SET_CONNECTION_PARAMETERS callback cancels it. The boolean return is only logged.
     */
    private synchronized void setConnectParam(ShineConnectionParameters connectionParameters) {
        if (shineProfile != null) {
            startConfigCallbackTimer(TASK_CALLBACK_TIMEOUT);
            LogUtil.getInstance(context).log(logId, "Set connection parameters: " + ParseUtil.buildConnectionParametersString(connectionParameters));
            Log.i(TAG, "start set connection parameters : " + ParseUtil.buildConnectionParametersString(connectionParameters));
            boolean ret = shineProfile.setConnectionParameters(connectionParameters, mConfigurationCallback);
            Log.d(TAG, "setConnectParam(): isSettingConnectionParamsSuccess = " + ret);
        } else {
            Log.i(TAG, "start set connection parameters, shine is NULL");
            doNext();
        }
    }

    /**
     * The log line shows the locally stored parameters; the device's values come back in the
     * GET_CONNECTION_PARAMETERS callback.
     */
    private synchronized void getConnectionParam() {
        if (shineProfile != null) {
            startConfigCallbackTimer(TASK_CALLBACK_TIMEOUT);
            LogUtil.getInstance(context).log(logId, "Get connection parameters: " + ParseUtil.buildConnectionParametersString(connectionParameters));
            Log.i(TAG, "start get connection parameters : " + ParseUtil.buildConnectionParametersString(connectionParameters));

            shineProfile.getConnectionParameters(mConfigurationCallback);
        } else {
            Log.i(TAG, "start get connection parameters, shine is NULL");
            doNext();
        }
    }

    /**
     * The GET_WRIST_FLICK_STATE callback stores the value and advances; no profile advances at
     * once.
     */
    private synchronized void getWristFlickState() {
        if (shineProfile != null) {
            shineProfile.getWristFlickState(mConfigurationCallback);
        } else {
            doNext();
        }
    }

    /**
     * With enableClock on a button DeviceCheckerUtils allows, writes a fresh configuration with
     * clock state 2, triple-tap state 1 and the phone's current time; mClockStateTemp holds 2
     * until the write succeeds. Otherwise the stored session is written unchanged.
     * onSetConfigurationCompleted then advances or retries.
     */
    private synchronized void setConfigParam(ConfigurationSession configurationSession, boolean enableClock) {
        if (shineProfile != null) {
            Log.d(TAG, "Setting config params - isEnableClock=" + enableClock);
            LogUtil.getInstance(context).log(logId, "Setting config params");

            if (enableClock && DeviceCheckerUtils.getInstance(context).isFlashEnable(serial)) {
                Log.d(TAG, "Inside setConfigParam . Enable clock");
                ShineConfiguration shineConfiguration = new ShineConfiguration();
                shineConfiguration.mClockState = 2;
                mClockStateTemp = shineConfiguration.mClockState;
                shineConfiguration.mTripleTapState = 1;
                CustomConfigurationSession customConfiguration = new CustomConfigurationSession(shineConfiguration);
                customConfiguration.prepareSetTimeParams();
                shineProfile.setDeviceConfiguration(customConfiguration, mConfigurationCallback);
            } else {
                shineProfile.setDeviceConfiguration(configurationSession, mConfigurationCallback);
            }
        } else {
            Log.d(TAG, "Setting config params, shine is NULL");
            LogUtil.getInstance(context).log(logId, "Setting config params, shineProfile is NULL");
            doNext();
        }
    }

    /**
     * When not connected it runs the connect flow, whose clock step is chosen by
     * enableClockAndWristFlick rather than forced on. When connected it reads the configuration
     * first and then enables the clock. With no device the request fails once.
     */
    public void doEnableClock() {
        if (currentDevice != null) {
            Log.d(TAG, "START ENABLE CLOCK FLOW WITH " + serial + ", gattState=" + gattState);
            if (gattState != BluetoothGatt.STATE_CONNECTED) {
                connect();
            } else {
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.ENABLE_CLOCK);
                doNext();
            }
        } else {
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
        }
    }

    /**
     * Same routing as doEnableClock, except that it clears isFailed first and ends with
     * DISABLE_CLOCK.
     */
    public void doDisableClock() {
        isFailed = false;
        if (currentDevice != null) {
            Log.d(TAG, "START DISABLE CLOCK FLOW WITH " + serial + ", gattState=" + gattState);
            if (gattState != BluetoothGatt.STATE_CONNECTED) {
                connect();
            } else {
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.GET_CONFIG_PARAM);
                taskQueue.offer(SyncTask.DISABLE_CLOCK);
                doNext();
            }
        } else {
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
        }
    }

    /**
     * Skips the write when nothing has been read yet or the read clock is already 0. Otherwise it
     * zeroes the clock in the stored session and writes that session, so later SET_CONFIG_PARAM
     * writes keep the clock off.
     */
    private synchronized void disableClock() {
        if (shineProfile != null) {
            Log.d(TAG, "Inside setConfigParam . Disable clock");
            if (shineConfiguration == null || shineConfiguration.mClockState == 0) {
                doNext();
                return;
            }
            ShineConfiguration newConfiguration = new ShineConfiguration();
            newConfiguration.mClockState = 0;
            if (configurationSession != null) {
                configurationSession.mShineConfiguration.mClockState = 0;
                mClockStateTemp = configurationSession.mShineConfiguration.mClockState;
                shineProfile.setDeviceConfiguration(configurationSession, mConfigurationCallback);
            } else {
                doNext();
            }
        } else {
            Log.d(TAG, "Setting config params, shine is NULL");
            LogUtil.getInstance(context).log(logId, "Setting config params, shineProfile is NULL");
            doNext();
        }
    }

    @DebugLog
    private synchronized void getConfigParam() {
        if (shineProfile != null) {
            startConfigCallbackTimer(TASK_CALLBACK_TIMEOUT);
            Log.d(TAG, "Getting device configuration.");
            LogUtil.getInstance(context).log(logId, "Getting device configuration.");
            shineProfile.getDeviceConfiguration(mConfigurationCallback);
            shineProfile.getStreamingConfiguration(mConfigurationCallback);
        } else {
            Log.d(TAG, "Getting device configuration, shineProfile is NULL");
            LogUtil.getInstance(context).log(logId, "Getting device configuration, shineProfile is NULL");
            doNext();
        }
    }

    @DebugLog
    private synchronized void activate() {
        if (shineProfile != null) {
            boolean ret = shineProfile.activate(mConfigurationCallback);
            LogUtil.getInstance(context).log(logId, "Start activating " + serial + ". Return: " + ret);
            Log.d(TAG, "Start activating " + serial + ". Return: " + ret);
            if (!ret) {
                doNext();
            }
        } else if (syncListener != null && !isFailed) {
            isFailed = true;
            action = Command.UNKNOWN;
            syncListener.onFail(action, serial, syncTask);

            if (action == Command.LINK) {
                removeBond(currentDevice);
            }
        } else {
            doNext();
        }
    }

    /**
     * Queues START_STREAMING, then the wrist-flick read and a clock step. When not connected it
     * runs the full connect flow instead, which ends with START_STREAMING too.
     */
    public void startStreaming() {
        if (currentDevice != null) {
            Log.d(TAG, "START STREAMING FLOW WITH " + serial + ", gattState=" + gattState);
            if (gattState != BluetoothGatt.STATE_CONNECTED) {
                connect();
            } else {
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                taskQueue.offer(SyncTask.START_STREAMING);
                enableClockAndWristFlick();
                doNext();
            }
        } else {
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
        }
    }

    /**
     * Replaces any flow with a single STOP_STREAMING step; nothing happens when no device is
     * known.
     */
    public void stopStreaming() {
        if (currentDevice != null) {
            Log.d(TAG, "STOP STREAMING FLOW WITH " + serial + ", gattState=" + gattState);
            taskQueue = new ConcurrentLinkedQueue<SyncTask>();
            taskQueue.offer(SyncTask.STOP_STREAMING);
            doNext();
        }
    }

    /**
     * Plays the button's animation now when connected; otherwise the connect flow, which plays
     * it, is started.
     */
    public void playAnimation() {
        if (gattState == BluetoothGatt.STATE_CONNECTED) {
            taskQueue = new ConcurrentLinkedQueue<SyncTask>();
            taskQueue.offer(SyncTask.PLAY_ANIMATION);
            doNext();
        } else {
            connect();
        }
    }

    /**
     * The ANIMATE callback advances whether or not the animation played.
     */
    private synchronized void doPlayAnimation() {
        if (shineProfile != null) {
            Log.i(TAG, "start play animation");
            LogUtil.getInstance(context).log(logId, "Start playing animation");
            shineProfile.playAnimation(mConfigurationCallback);
        } else {
            doNext();
        }
    }

    /**
     * No profile fails the flow. ThirdPartyApp starts streaming whenever GATT is connected.
     * ACTIVITY, CUSTOM, PANIC and PLUTO_TRACKER stream only when not already streaming,
     * isNeedStreaming agrees and GATT is connected; every other case advances. Once a stream
     * starts, onStreamingStarted advances.
     */
    private synchronized void doStartSreamingButton() {
        if (shineProfile == null) {
            Log.d(TAG, "DO START STREAMING, shineProfile == null, onFail");
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
            return;
        }
        Log.d(TAG, "DO START STREAMING with " + serial + ", mode=" + mode);
        ButtonType type = ButtonUtil.getInstance(context).bleCommandToButtonType(mode);
        Log.d(TAG, "DO START_STREAMING WITH " + serial + ", shineProfile=" + shineProfile + ", type=" + type);
        if (type == ButtonType.ThirdPartyApp && gattState == BluetoothProfile.STATE_CONNECTED) {
            shineProfile.streamUserInputEvents(mStreamingCallback);
            return;
        }

        if (type == ButtonType.ACTIVITY
                || type == ButtonType.CUSTOM
                || type == ButtonType.PANIC
                || type == ButtonType.PLUTO_TRACKER
                ) {
            if (!shineProfile.isStreaming() && isNeedStreaming() && gattState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "On start " + serial + " streaming event");
                shineProfile.streamUserInputEvents(mStreamingCallback);
            } else {
                doNext();
            }
        } else {
            doNext();
        }
    }

    @DebugLog
    private boolean isNeedStreaming() {
        boolean result = false;
        MappingDataSource mappingDataSource = new MappingDataSource(context);
        List<Mapping> listMapping = mappingDataSource.getMappingsByButtonSerial(serial);

        ButtonType type = ButtonUtil.getInstance(context).bleCommandToButtonType(mode);
        Log.d(TAG, "Inside SyncProfile.isNeedStreaming - listMapping=" + listMapping.size() + ", buttonType=" + type + ", is3rdMode=" + is3rdMode);
        for (Mapping mapping : listMapping) {
            if (ServiceStreamingUtil.isStreamingAction(mapping.getAction())) {
                if (type == ButtonType.CUSTOM
                        || type == ButtonType.PANIC
                        || type == ButtonType.ACTIVITY
                        || type == ButtonType.PLUTO_TRACKER
                        ) {
                    result = true;
                    break;
                }
            }
        }

        if (type == ButtonType.CUSTOM && is3rdMode) {
            Log.i(TAG, "Third party app");
            ButtonsDataSource ds = new ButtonsDataSource(context);
            Button button = ds.getButtonBySerial(serial);
            try {
                if (button == null) {
                    Log.e(TAG, "Button is null");
                    result = false;
                } else {
                    SatelliteManager satelliteManager = SatelliteManager.getInstance();
                    if (satelliteManager != null) {
                        Log.i(TAG, String.format("AppId: %d, Status: %s", button.getAppId(), satelliteManager.mDeviceDbHelper.getSavedStatus(serial)));
                        EvlariaButtonState status = satelliteManager.mDeviceDbHelper.getSavedStatus(serial);

                        if (button.getAppId() != 0) {
                            if (status == EvlariaButtonState.STATE_SUBSCRIBING
                                    || status == EvlariaButtonState.STATE_SUBSCRIBED
                                    ) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                result = false;
            }
        }
        return result;
    }

    @DebugLog
    private synchronized void doSetMapping() {
        Log.d(TAG, "doSetMapping - shineProfile=" + shineProfile + ", action=" + action);
        if (shineProfile != null && tmpMappingList != null && tmpMappingList.size() != 0 && (action == Command.MAPPINGS || action == Command.LINK)) {
            // The mapping is removed from the working list before it is sent, so a failed write is
            // not tried again here.
            Mapping mapping = tmpMappingList.poll();
            CustomModeSettings settings = null;

            CustomModeEnum.MemEventNumber eventNumber = CustomModeEnum.MemEventNumber.SINGLE_CLICK;
            CustomModeEnum.AnimNumber anim = CustomModeEnum.AnimNumber.NO_ANIMATION;
            CustomModeEnum.KeyCode keyCode = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
            boolean animRepeat = false;
            switch (mapping.getGesture()) {
                case SINGLE_PRESS:
                    eventNumber = CustomModeEnum.MemEventNumber.SINGLE_CLICK;
                    if (mapping.isServiceCommand()) {
                        anim = CustomModeEnum.AnimNumber.SINGLE_CLICK_RECEIVED;
                    } else {
                        anim = CustomModeEnum.AnimNumber.SINGLE_CLICK_SUCCEEDED;
                    }
                    break;
                case DOUBLE_PRESS:
                    eventNumber = CustomModeEnum.MemEventNumber.DOUBLE_CLICK;
                    if (mapping.isServiceCommand()) {
                        anim = CustomModeEnum.AnimNumber.DOUBLE_CLICK_RECEIVED;
                    } else {
                        anim = CustomModeEnum.AnimNumber.DOUBLE_CLICK_SUCCEEDED;
                    }
                    break;
                case TRIPLE_PRESS:
                    // Pedometer-family buttons use their own triple-tap slot.
                    if(DeviceCheckerUtils.getInstance(context).isDeviceFromPedometer(serial)) {
                        eventNumber = CustomModeEnum.MemEventNumber.PLUTO_TRIPLE_TAP;
                    } else {
                        eventNumber = CustomModeEnum.MemEventNumber.TRIPLE_CLICK;
                    }
                    if (mapping.isServiceCommand()) {
                        anim = CustomModeEnum.AnimNumber.TRIPLE_CLICK_RECEIVED;
                    } else {
                        anim = CustomModeEnum.AnimNumber.TRIPLE_PRESS_SUCCEEDED;
                    }
                    break;
                case LONG_PRESS:
                    eventNumber = CustomModeEnum.MemEventNumber.LONG_PRESS;

                    if (mapping.isServiceCommand()) {
                        anim = CustomModeEnum.AnimNumber.LONG_PRESS_RECEIVED;
                    } else {
                        anim = CustomModeEnum.AnimNumber.LONG_PRESS_SUCCEEDED;
                    }
                    animRepeat = true;
                    break;
                case DOUBLE_LONG_PRESS:
                    eventNumber = CustomModeEnum.MemEventNumber.DOUBLE_PRESS_N_HOLD;
                    if (mapping.isServiceCommand()) {
                        anim = CustomModeEnum.AnimNumber.DOUBLE_PRESS_N_HOLD_RECEIVED;
                    } else {
                        anim = CustomModeEnum.AnimNumber.DOUBLE_PRESS_N_HOLD_SUCCEEDED;
                    }
                    animRepeat = true;
                    break;
                default:
                    break;
            }

            // The 30 s set-config deadline covers this one write; onSetMappingCompleted cancels
            // it.
            startSetConfigTimeOutTimer(CONNECT_TIMEOUT);
            boolean ret = false;

            // -999 marks an unassigned gesture
            if (mapping.getAction() == -999) {
                Log.d(TAG, "doSetMapping: UNMAP " + mapping.getAction());
                ret = shineProfile.unmapEvent(eventNumber, mConfigurationCallback);
                if(isSupportActivityTagging) {
                    shineProfile.executeCustomCommand(StringUtils.hexStringToByteArray("02070900"),
                            "3dda0002-957f-7d4a-34a6-74696673696d", 0, false, null, new ShineProfile.ConfigurationCallback() {
                                @Override
                                public void onConfigCompleted(ActionID actionID, ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> propertyTable) {

                                }
                            });
                }
            } else if (mapping.isServiceCommand()) {
                // Maps the gesture's event to its RECEIVED animation; only the event and animation
                // ids change from one mapping to the next, the other arguments are fixed.
                ShineEventAnimationMapping mapping1 = new ShineEventAnimationMapping(
                        (short) eventNumber.getId(),
                        (short) anim.getId(),
                        (short) 1,
                        (short) 12,
                        (short) 3,
                        (short) 12,
                        (short) 0);
                ShineEventAnimationMapping[] mappingList = {mapping1};
                ret = shineProfile.mapEventAnimations(mappingList, mConfigurationCallback);
            } else {
                // The action decides both the settings class and the HID key code used below.
                ButtonType type = ButtonUtil.getInstance(context).getButtonTypeByAction(mapping.getAction());
                keyCode = ButtonUtil.getInstance(context).getCustomModeKeyCodeByAction(mapping.getAction());
                Log.d(TAG, "Start set mapping with button type is " + type + " and custom keycode is " + keyCode);
                switch (type) {
                    case SELFIE:
                    case MUSIC:
                        settings = new HIDMediaCustomModeSettings(eventNumber, anim, keyCode, animRepeat);
                        break;
                    case PRESENTATION:
                        settings = new HIDKeyboardCustomModeSettings(eventNumber, anim, keyCode, animRepeat);
                        break;
                    case BOLT_CONTROL:
                        if (DeviceCheckerUtils.getInstance(context).isPluto(serial)) {
                            settings = new BoltAutoCustomModeSettings(eventNumber, anim, true);
                        } else {
                            // The two bulb actions select the two bolt setting variants. Any other
                            // bolt action leaves settings null on this path.
                            if (mapping.getAction() == Action.Bolt.CHANGE_BRIGHTNESS) {
                                settings = new BoltIterateCustomModeSettings(eventNumber, anim, true, (short) 20, (short) 100);
                            } else if (mapping.getAction() == Action.Bolt.TURN_OFF) {
                                settings = new BoltLevelCustomModeSettings(eventNumber, anim, true, (short) 0);
                            }
                        }
                        break;
                    case ACTIVITY:
                        settings = new TrackerCustomModeSettings(eventNumber);
                        break;
                    default:
                        settings = new HIDMediaCustomModeSettings(eventNumber, anim, keyCode, animRepeat);
                }

                // ACTIVITY_TAGGING sends a fixed custom command instead of the settings built
                // above, with mConfigurationCallback so the next mapping follows.
                if (type == ButtonType.ACTIVITY_TAGGING) {
                    Log.d(TAG, "doSetMapping: ButtonType.ACTIVITY_TAGGING");
                    ret = shineProfile.executeCustomCommand(StringUtils.hexStringToByteArray("020B400C"),
                            "3dda0002-957f-7d4a-34a6-74696673696d", 0, false, null, mConfigurationCallback);
                } else {
                    Log.d(TAG, "doSetMapping: ButtonType.OTHERS");
                    ret = shineProfile.setCustomMode(settings, mConfigurationCallback);
                    if (isSupportActivityTagging) {
                        shineProfile.executeCustomCommand(StringUtils.hexStringToByteArray("02070900"),
                                "3dda0002-957f-7d4a-34a6-74696673696d", 0, false, null, new ShineProfile.ConfigurationCallback() {
                                    @Override
                                    public void onConfigCompleted(ActionID actionID, ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> propertyTable) {

                                    }
                                });
                    }
                }
            }

            LogUtil.getInstance(context).log(logId, "Start set mapping " + serial + ". Return: " + ret);
            Log.d(TAG, "Start set mapping " + serial + ". Return: " + ret + "[" + mapping.getGesture() + ", " + mapping.getAction() + ", " + keyCode + "] " + mapping.isServiceCommand());
            // A request that could not be started ends the flow once and cancels the deadline.
            if (!ret) {
                if (syncListener != null && !isFailed) {
                    stopSetConfigTimeOutTimer();
                    isFailed = true;
                    syncListener.onFail(action, serial, syncTask);
                    clearTask();
                }
            }
        } else {
            if (shineProfile != null) {
                doNext();
            } else {
                if (syncListener != null && !isFailed) {
                    isFailed = true;
                    syncListener.onFail(action, serial, syncTask);
                    clearTask();
                }
            }

        }
    }

    @DebugLog
    private synchronized void doClearMapping() {
        if (shineProfile != null) {
            shineProfile.unmapAllEvents(mConfigurationCallback);
        } else {
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            }
        }
    }

    /**
     * Starts the MAPPINGS flow. On a connected button it queues ENABLE_CLOCK first when any
     * mapping is a time-progress action, then SET_MAPPING, then STOP_STREAMING when clearing or
     * START_STREAMING for third-party mode or any service mapping, and HID_CONNECT if HID is down.
     * Otherwise the connect flow runs, and its SET_MAPPING step writes the same list because
     * action is already MAPPINGS.
     */
    private void setMapping(boolean isClearing) {
        isFailed = false;

        action = Command.MAPPINGS;
        if (currentDevice != null) {
            Log.d(TAG, "START SET MAPPINGS FLOW FOR " + serial + ", gattState=" + gattState);
            if (gattState == BluetoothGatt.STATE_CONNECTED) {
                isFailed = false;
                taskQueue = new ConcurrentLinkedQueue<SyncTask>();
                for (Mapping mapping1 : tmpMappingList) {
                    if (mapping1.getAction() == Action.ActivityTracker.TIME_PROGRESS) {
                        taskQueue.offer(SyncTask.ENABLE_CLOCK);
                        break;
                    }
                }
                taskQueue.offer(SyncTask.SET_MAPPING);

                if (isClearing) {
                    taskQueue.offer(SyncTask.STOP_STREAMING);
                } else {
                    if (is3rdMode) {
                        taskQueue.offer(SyncTask.START_STREAMING);
                    } else {
                        for (Mapping mapping1 : tmpMappingList) {
                            if (mapping1.isServiceCommand()) {
                                // a service mapping needs streaming
                                taskQueue.offer(SyncTask.START_STREAMING);
                                break;
                            }
                        }
                    }
                }

                if (hidState == BluetoothProfile.STATE_DISCONNECTED) {
                    taskQueue.offer(SyncTask.HID_CONNECT);
                }
                doNext();
            } else {
                connect();
            }
        } else {
            connect();
        }
    }

    /**
     * Starts a data sync whose completion is handled by mSyncCallback.
     */
    private synchronized void startSync() {
        Log.d(TAG, "Start sync");
        if (shineProfile != null) {
            shineProfile.sync(mSyncCallback);
        }
    }

    /**
     * Battery level from the last successful configuration read; 0 until one arrives.
     */
    public short getBatteryLevel() {
        return batteryLevel;
    }

    private short batteryLevel = 0;

    /**
     * Set once a failure has been reported. Most failure paths check it before calling onFail, so
     * a flow reports a failure once, and doNext then withholds onSuccess. Entry points clear it
     * when they start a new flow.
     */
    private boolean isFailed = false;

    /**
     * Replaces any pending stop with a new one after timeout ms; onPlayAnimationCompleted passes
     * 10 s.
     */
    private void startCheckPlayAnimationPlutoTimer(long timeout) {
        stopCheckPlutoAnimationTimer();
        stopPlutoAnimationTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "After 5s, stop pluto animation of " + serial);
                doStopPlutoAnimation();
            }
        };

        Log.d(TAG, "Inside SyncProfile. startCheckPlayAnimationPlutoTimer - " + (timeout / 1000) + " secs");
        plutoAnimationTimer = new Timer();
        plutoAnimationTimer.schedule(stopPlutoAnimationTask, timeout);
    }

    private void stopCheckPlutoAnimationTimer() {
        Log.d(TAG, "Inside SyncProfile. stopCheckPlutoAnimationTimer");
        if (plutoAnimationTimer != null) {
            plutoAnimationTimer.cancel();
        }
        if (stopPlutoAnimationTask != null) {
            stopPlutoAnimationTask.cancel();
        }
    }

    /**
     * Restarting cancels the previous Timer and task, so only the latest deadline can fire. A new
     * Timer is made each time because a cancelled Timer cannot schedule again.
     */
    private void startCheckStreamingTimeoutTimer(long timeout) {
        stopCheckStreamingTimeoutTimer();
        resumeStreamingTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Streaming timeout with " + serial);
                resumeStreaming();
            }
        };

        Log.d(TAG, "Inside SyncProfile. startCheckStreamingTimeoutTimer - " + (timeout / 1000) + " secs");
        streamingTimer = new Timer();
        streamingTimer.schedule(resumeStreamingTimerTask, timeout);
    }

    private void stopCheckStreamingTimeoutTimer() {
        Log.d(TAG, "Inside SyncProfile. stopCheckStreamingTimeoutTimer");
        if (streamingTimer != null) {
            streamingTimer.cancel();
        }
        if (resumeStreamingTimerTask != null) {
            resumeStreamingTimerTask.cancel();
        }
    }

    /**
     * Deadline for a whole write flow rather than one request. On expiry it interrupts the profile
     * action that matches syncTask, reports one failure and clears the queue. Callbacks that
     * finish a guarded write call stopSetConfigTimeOutTimer.
     */
    private void startSetConfigTimeOutTimer(long timeout) {
        stopSetConfigTimeOutTimer();

        setConfigTask = new TimerTask() {
            @Override
            public void run() {
                if (shineProfile != null) {
                    synchronized (locker) {
                        if (syncTask != null) {
                            ActionID actionID = MappingUtil.getInstance(context).getActionIdBySyncTask(syncTask);
                            if (actionID != null) {
                                shineProfile.interrupt(actionID);
                            }
                        }
                    }
                }
                if (syncListener != null && !isFailed) {
                    isFailed = true;
                    Log.d(TAG, "Timeout for setconfig task with synctask is " + syncTask);

                    syncListener.onFail(action, serial, syncTask);
                }
                clearTask();
            }
        };

        Log.d(TAG, "Inside SyncProfile. startSetConfigTimeOutTimer - " + (timeout / 1000) + " secs");
        setConfigTimer = new Timer();
        setConfigTimer.schedule(setConfigTask, timeout);
    }

    private void stopSetConfigTimeOutTimer() {
        Log.d(TAG, "Inside SyncProfile. stopSetConfigTimeOutTimer");
        if (setConfigTimer != null) {
            setConfigTimer.cancel();
        }
        if (setConfigTask != null) {
            setConfigTask.cancel();
        }
    }

    /**
     * Each call creates a fresh task so onConnectingTimedOut can tell a stale expiry from the
     * current one. The delay is 5 s when HID is already connected and 30 s otherwise.
     */
    private synchronized void startConnectionTimeOutTimer() {
        stopConnectionTimeOutTimer();

        mCurrentConnectingTimeOutTimerTask = new ConnectingTimedOutTimerTask();
        mConnectingTimeOutTimer = new Timer();
        mConnectingTimeOutTimer.schedule(mCurrentConnectingTimeOutTimerTask, hidState == BluetoothProfile.STATE_CONNECTED ? CONNECT_TIMEOUT_HID_CONNECTED : CONNECT_TIMEOUT);
    }

    /**
     * mIsCancelled also stops a task whose run has already started, which TimerTask.cancel alone
     * cannot do.
     */
    private synchronized void stopConnectionTimeOutTimer() {
        if (mConnectingTimeOutTimer != null) {
            mConnectingTimeOutTimer.cancel();
        }
        if (mCurrentConnectingTimeOutTimerTask != null) {
            mCurrentConnectingTimeOutTimerTask.mIsCancelled = true;
            mCurrentConnectingTimeOutTimerTask.cancel();
        }
    }

    /**
     * Ignores stale tasks. During a CONNECT step with the device still not GATT-connected, it
     * reports the connect failure. It then closes the profile and, when no retries remain, reports
     * the flow failure once and removes the bond for LINK. The queue is cleared in every case, so
     * the flow does not go on after a connect timeout.
     */
    private void onConnectingTimedOut(ConnectingTimedOutTimerTask connectingTimedOutTimerTask) {
        if (connectingTimedOutTimerTask != mCurrentConnectingTimeOutTimerTask) {
            return;
        }

        Log.d(TAG, "Inside SyncProfile.onConnectingTimeOut - currentRetry=" + currentRetry);
        mCurrentConnectingTimeOutTimerTask = null;

        if (taskQueue.size() > 0 && syncTask == SyncTask.CONNECT && currentDevice != null) {
            if (currentDevice.getGattConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connect failed : time out");
                LogUtil.getInstance(context).log(logId, "Pair failed: Connect time out");
                gattState = BluetoothProfile.STATE_DISCONNECTED;
                if (syncListener != null && !isFailed) {
                    syncListener.onConnectFailed(serial);
                }
            }
        }

        closeProfile();
        if (!isNeedRetry() || currentRetry <= 0) {
            if (!isFailed) {
                isFailed = true;
                syncListener.onConnectFailed(serial);
                syncListener.onFail(action, serial, syncTask);
                if (action == Command.LINK) {
                    removeBond(currentDevice);
                }
            }
        }
        clearTask();
    }

    /**
     * Only successful reads reach the listener; failures are dropped.
     */
    private void onReadRssiCompleted(ShineProfile.ActionResult actionResult, int rssi) {
        if (actionResult == ShineProfile.ActionResult.SUCCEEDED) {
            if (syncListener != null) {
                syncListener.onReadRssiSucceeded(serial, rssi);
            }
        }
    }

    /**
     * Success stores the battery level, the clock state and the configuration that disableClock
     * checks later. Both outcomes advance; a failed read only leaves those values unchanged.
     */
    private void onGetConfigurationCompleted(ShineProfile.ActionResult actionResult, ShineConfiguration configuration) {
        if (actionResult == ShineProfile.ActionResult.SUCCEEDED && configuration != null) {
            Log.i(TAG, "Get device configuration succeeded " + ParseUtil.buildShineConfigurationString(configuration));
            LogUtil.getInstance(context).log(logId, "Get device configuration succeeded: " + ParseUtil.buildShineConfigurationString(configuration));

            batteryLevel = configuration.mBatteryLevel;
            mClockState = configuration.mClockState;
            shineConfiguration = configuration;

            if (syncListener != null) {
                syncListener.getConfigParamSuccess(serial, configuration);
            }
            doNext();
        } else {
            Log.i(TAG, "Get device configuration failed " + ParseUtil.buildShineConfigurationString(configuration));
            LogUtil.getInstance(context).log(logId, "Get device configuration failed " + ParseUtil.buildShineConfigurationString(configuration));

            if (syncListener != null) {
                syncListener.getConfigParamFailed(serial, configuration);
            }
            doNext();
        }
    }

    /**
     * The clock state being written is committed to mClockState only on success; a failure retries
     * the write through retry.
     */
    private void onSetConfigurationCompleted(ShineProfile.ActionResult result) {
        Log.i(TAG, "onSetConfigurationCompleted - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "Setting device configuration succeeded");
            if (syncListener != null) {
                syncListener.setConfigParamSuccess(serial);
            }
            mClockState = mClockStateTemp;
            doNext();
        } else {
            LogUtil.getInstance(context).log(logId, "Setting device configuration failed. Result: " + result);
            if (syncListener != null) {
                syncListener.setConfigParamFailed(serial);
            }
            Log.d(TAG, "Call .retry() from onSetConfigurationCompleted failed");
            retry();
        }
    }

    /**
     * Reports the state only on success, and advances either way.
     */
    private void onReadWristFlick(boolean enable, ShineProfile.ActionResult result) {
        Log.i(TAG, "onReadWristFlick - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            if (syncListener != null) {
                syncListener.onReadWristFlickState(serial, enable);
            }
        }
        doNext();
    }

    /**
     * Reports success or failure with the requested value, and advances either way.
     */
    private void onChangeWristFlick(boolean enable, ShineProfile.ActionResult result) {
        Log.i(TAG, "onChangeWristFlick - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            if (result == ShineProfile.ActionResult.SUCCEEDED) {
                if (syncListener != null) {
                    syncListener.onChangeWristFlickSuccess(serial, enable);
                }
            }
        } else {
            if (syncListener != null) {
                syncListener.onChangedWristFlickFailed(serial, enable);
            }
        }
        doNext();
    }

    /**
     * On success, pedometer-family buttons get a 10 s timer that stops the animation; the flow
     * advances either way.
     */
    private void onPlayAnimationCompleted(ShineProfile.ActionResult result) {
        Log.i(TAG, "onPlayAnimationCompleted - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "Played animation succeeded");
            if (isPluto) {
                startCheckPlayAnimationPlutoTimer(PLUTO_ANIMATION_TIMEOUT);
            }
        } else {
            LogUtil.getInstance(context).log(logId, "Played animation failed. Error: " + result);
        }

        doNext();
    }

    private void onStopAnimationSucceed(ShineProfile.ActionResult result) {
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            Log.d(TAG, "On stop play animation of " + serial + " succeed");
        } else {
            Log.d(TAG, "On stop play animation of " + serial + " fail");
        }
    }

    /**
     * Cancels the set-config deadline first. Success advances to the next step, which is the
     * passcode write in setBoltParameters.
     */
    private void onSetGroupIdCompleted(ShineProfile.ActionResult result) {
        Log.i(TAG, "onSetGroupIdCompleted - result=" + result);
        stopSetConfigTimeOutTimer();
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            doNext();
        } else {
            if (syncListener != null) {
                syncListener.onFail(action, serial, syncTask);
            }
        }
    }

    /**
     * Cancels the set-config deadline first; success advances and ends the bolt-parameter flow
     * when the queue is empty.
     */
    private void onSetPassCodeCompleted(ShineProfile.ActionResult result) {
        Log.i(TAG, "onSetPassCodeCompleted - result=" + result);
        stopSetConfigTimeOutTimer();
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            doNext();
        } else {
            if (syncListener != null) {
                syncListener.onFail(action, serial, syncTask);
            }
        }
    }

    private void onChangeSerialNumberCompleted(ShineProfile.ActionResult result) {
        Log.d(TAG, "onChangeSerialNumberCompleted - result=" + result);
    }

    /**
     * Always advances. The values read are only tested for null and logged, and the log prints the
     * locally stored parameters.
     */
    private void onGetConnectionParametersCompleted(ShineProfile.ActionResult result, ShineConnectionParameters connectionParameters) {
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            Log.d(TAG, "Inside SyncProfile.onGetConnectionParametersCompleted - SUCCEEDED");
            if (connectionParameters != null) {
                Log.i(TAG, "start get connection parameters : " + ParseUtil.buildConnectionParametersString(this.connectionParameters));
            } else {
                Log.i(TAG, "Inside SyncProfile.onGetConnectionParametersCompleted - shineConnectionParameters = null");
            }
        } else {
            Log.d(TAG, "Inside SyncProfile.onGetConnectionParametersCompleted - FAILED");
        }

        doNext();
    }

    /**
     * A failure is reported to the listener but the step is still skipped rather than failing the
     * flow.
     */
    private void onSetConnectionParametersCompleted(ShineProfile.ActionResult result) {
        Log.i(TAG, "onSetConnectionParametersCompleted - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "Set connection param result: OK");
            if (syncListener != null) {
                syncListener.onSetConnectionParamSuccess(serial);
            }
        } else {
            LogUtil.getInstance(context).log(logId, "Set connection param result: FAILED. Skip this step.");
            if (syncListener != null) {
                syncListener.onSetConnectionParamFailed(serial);
            }
        }
        doNext();
    }

    /**
     * Success replaces mode with the value read from the button; the flow advances either way.
     */
    private void onGetButtonModeCompleted(ShineProfile.ActionResult result, int mode) {
        Log.v(TAG, "onGetButtonModeCompleted - result=" + result + ", mode=" + mode);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            this.mode = mode;
            if (syncListener != null) {
                syncListener.onGettingFlashButtonModeSucceeded(serial, mode);
            }
        } else {
            if (syncListener != null) {
                syncListener.onGettingFlashButtonModeFailed(serial);
            }
        }

        doNext();
    }

    /**
     * Failure restores rollbackMode. Either way the set-config deadline is cancelled and the flow
     * advances.
     */
    private void onSetButtonModeCompleted(ShineProfile.ActionResult result) {
        Log.v(TAG, "onSetButtonModeCompleted - mode=" + ButtonUtil.getInstance(context).bleCommandToButtonType(mode) + ", result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "Set mode result: OK");
            if (syncListener != null) {
                syncListener.onSettingFlashButtonModeSucceeded(serial);
            }
        } else {
            mode = rollbackMode;
            LogUtil.getInstance(context).log(logId, "Set mode result: FAILED");
            if (syncListener != null) {
                syncListener.onSettingFlashButtonModeFailed(serial);
            }
        }

        stopSetConfigTimeOutTimer();
        doNext();
    }

    /**
     * Failure stores result code 3 in the log, reports once, removes the bond for LINK and clears
     * the queue.
     */
    private void onActivateCompleted(ShineProfile.ActionResult result) {
        Log.d(TAG, "onActivateCompleted - result=" + result);
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "Activate button result: OK");
            doNext();
        } else {
            LogUtil.getInstance(context).log(logId, "Activate button result: FAILED");
            LogUtil.getInstance(context).setResultCode(logId, 3);
            if (syncListener != null && !isFailed) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                if (action == Command.LINK) {
                    removeBond(currentDevice);
                }
                clearTask();
            }
        }
    }

    /**
     * Success writes the next mapping directly, without polling the task queue, until
     * tmpMappingList is empty, and then advances. Failure ends only a MAPPINGS flow; in other
     * flows the failed mapping is skipped.
     */
    private void onSetMappingCompleted(ShineProfile.ActionResult result) {
        Log.d(TAG, "onSetMappingCompleted - result=" + result);
        stopSetConfigTimeOutTimer();
        if (result == ShineProfile.ActionResult.SUCCEEDED) {
            LogUtil.getInstance(context).log(logId, "onSetMappingCompleted button result: OK");
            if (tmpMappingList != null && tmpMappingList.size() != 0) {
                doTask(SyncTask.SET_MAPPING);
            } else {
                doNext();
            }
        } else {
            LogUtil.getInstance(context).log(logId, "onSetMappingCompleted button result: FAILED");
            if (syncListener != null && !isFailed && this.action == Command.MAPPINGS) {
                isFailed = true;
                syncListener.onFail(action, serial, syncTask);
                clearTask();
            } else {
                doNext();
            }
        }
    }

    /**
     * An active stream is stopped by interrupting its action, and onStreamingStopped then
     * advances. No profile or no active stream advances at once.
     */
    private synchronized void doStopStreamingButton() {
        if (shineProfile == null) {
            Log.d(TAG, "Inside SyncProfile.doStopStreamingButton - shineProfile is null, doNext");
            doNext();
        } else {
            if (shineProfile.isStreaming()) {
                Log.d(TAG, "On stop " + this.serial + " streaming event");
                shineProfile.interrupt(ActionID.STREAM_USER_INPUT_EVENTS);
            } else {
                doNext();
            }
        }
    }

    /**
     * Runs when the 60 s streaming watchdog expires. With GATT and HID both up it interrupts the
     * stream and, if streaming is still needed, starts a new one 500 ms later on the main looper.
     * The interrupt's onStreamingStopped also calls doNext.
     */
    private synchronized void resumeStreaming() {
        if (shineProfile != null
                && gattState == BluetoothProfile.STATE_CONNECTED
                && hidState == BluetoothProfile.STATE_CONNECTED
                ) {
            Log.d(TAG, "On resume streaming - " + serial + ", isNeedStreaming=" + isNeedStreaming() + ", isStreaming=" + shineProfile.isStreaming());
            shineProfile.interrupt(ActionID.STREAM_USER_INPUT_EVENTS);
            if (isNeedStreaming()) {
                Set<ActionID> actionIDs = shineProfile.getCurrentActions();
                for (ActionID actionID : actionIDs) {
                    Log.d(TAG, "Resume streaming, current action is " + actionID);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            shineProfile.streamUserInputEvents(mStreamingCallback);
                                        }
                                    }, 500
                );
            }
        } else {
            Log.d(TAG, "Fail to resume streaming - serial=" + serial + "gattState=" + gattState + ", hidState=" + hidState);
        }
    }

    /**
     * JSON with serial, appId, address, getMode's value and action; a JSON error leaves the
     * remaining fields out.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();

        try {
            json.put("serial", getSerial());
            json.put("appId", getAppId());
            json.put("address", getMacAddress());
            json.put("mode", getMode());
            json.put("action", getAction());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    //::::: Code support for marshmallow :::::
    private TimerTask marshmallowTask;
    private Timer marshmallowTimer;

    /**
     * Removes the bond, then starts the periodic reconnect task.
     */
    private void handleMarshmallowDisconnect() {
        Log.d(TAG, "Inside SyncProfile. handleMarshmallowDisconnect");
        removeBond(currentDevice);
        startMarshmallowScanTimer();
    }

    /**
     * Only runs when HID is down. The first attempt runs at once and repeats every 120 s until
     * stopMarshmallowScanTimer, which the HID-connected event calls.
     */
    private void startMarshmallowScanTimer() {
        stopMarshmallowScanTimer();
        if (hidState == BluetoothProfile.STATE_DISCONNECTED) {
            marshmallowTimer = new Timer();
            marshmallowTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Inside SyncProfile. startMarshmallowScanTimer - try to connect to Flash...");
                    removeBond(currentDevice);
                    connect();
                }
            };
            marshmallowTimer.schedule(marshmallowTask, 0, MARSHMALLOW_SCAN_TIMEOUT);
        }
    }

    private void stopMarshmallowScanTimer() {
        if (marshmallowTask != null) {
            marshmallowTask.cancel();
        }
        if (marshmallowTimer != null) {
            marshmallowTimer.cancel();
        }
    }

    //::::: End code support for marshmallow :::::

    private class ConnectingTimedOutTimerTask extends TimerTask {
        /**
         * Set by stopConnectionTimeOutTimer and checked in run, so a task that has already started
         * does nothing.
         */
        public boolean mIsCancelled = false;

        public ConnectingTimedOutTimerTask() {
            mIsCancelled = false;
        }

        @Override
        public void run() {
            if (!mIsCancelled) {
                onConnectingTimedOut(this);
            }
        }
    }

    private class ButtonConfigurationSession extends ConfigurationSession {
        /**
         * Session preloaded with the configuration stored by ShineConfigurationWrapper.
         */
        public ButtonConfigurationSession(Context context) {
            mShineConfiguration = ShineConfigurationWrapper.getShineConfiguration(context);
        }
    }

    private class CustomConfigurationSession extends ConfigurationSession {
        /**
         * Session that writes the given configuration instead of the stored one.
         */
        public CustomConfigurationSession(ShineConfiguration shineConfiguration) {
            mShineConfiguration = shineConfiguration;
        }

        /**
         * Splits the current time for the device. Example: now = 5,123 ms gives mTimestamp 5 and
         * mPartialSecond 123; a zone offset of 3,600,000 ms gives mTimeZoneOffset 60 minutes.
         */
        private void prepareSetTimeParams() {
            long now = System.currentTimeMillis();
            mTimestamp = now / 1000L;
            mPartialSecond = (short) ((now - mTimestamp * 1000L));
            mTimeZoneOffset = (short) ((TimeZone.getDefault().getOffset(now) / 1000) / 60);
        }
    }


    /**
     * Finds the device for serial. onPreExecute checks GATT-connected devices, asks for
     * HID-connected ones, and may finish at once from currentDevice or the service's cache.
     * doInBackground starts an adapter scan and a timer; at expiry without a connected profile it
     * checks connected devices again, waits on locker up to timeOut, then reports notFound and
     * clears the queue. Scan results and retrieved devices all go through onDeviceFound.
     */
    private class ShineDeviceScanWorker extends AsyncTask<Context, Integer, Integer> implements ShineAdapter.ShineScanCallback {
        private ShineAdapter shineAdapter;
        /**
         * Created in onPreExecute; the connected-device lookups there and at scan expiry use local
         * lists instead.
         */
        List<ShineDevice> listShineDevice;
        private Timer scanTimer;
        private TimerTask scanTask;
        /**
         * Set once the worker has matched the device or been cancelled, so doInBackground does not
         * start scanning and onPreExecute advances at most once.
         */
        private boolean isStop = false;

        /**
         * Receives HID-connected devices; each is passed to onDeviceFound as a retrieved device,
         * so a match also marks HID connected.
         */
        private ShineAdapter.ShineRetrieveCallback retrieveCallback = new ShineAdapter.ShineRetrieveCallback() {
            @Override
            public void onConnectedShinesRetrieved(List<ShineDevice> shineDevices) {
                LogUtil.getInstance(context).log(logId, "Scanning for " + serial + ". Retrieve connected shine, count=" + shineDevices.size());
                Log.d(TAG, "Inside SyncProfile.onConnectedShinesRetrieved - size=" + shineDevices.size());
                for (final ShineDevice d : shineDevices) {
                    // devices without a serial number are connected briefly to read it
                    if (!TextUtils.isEmpty(d.getSerialNumber())) {
                        onDeviceFound(d, 0, true);
                    } else {
                        // If the short connection has not reported CONNECTED within 3 s, the timer
                        // closes it and passes the device on anyway.
                        final Timer timer = new Timer();
                        final ShineProfile shineProfile = d.connectProfile(context, false, new ShineProfile.ConnectionCallback() {
                            @Override
                            public void onConnectionStateChanged(ShineProfile shineProfile, State state) {
                                if (state == State.CONNECTED) {
                                    timer.cancel();
                                    ShineDevice shineDevice = shineProfile.getDevice();
                                    shineProfile.close();
                                    onDeviceFound(shineDevice, 0, true);
                                }
                            }
                        });
                        TimerTask localTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (shineProfile != null) {
                                    shineProfile.close();
                                }
                                onDeviceFound(d, 0, true);
                            }
                        };
                        timer.schedule(localTask, 3000);
                        // A device whose profile cannot be opened is passed on at once.
                        if (shineProfile == null) {
                            Log.e(TAG, "This device is being used elsewhere!!!");
                            onDeviceFound(d, 0, true);
                        }
                    }
                }
            }
        };

        /**
         * Stops the end-of-scan timer and the adapter scan before cancelling the AsyncTask, so no
         * result or timeout arrives afterwards.
         */
        public void doCancel(boolean mayInterupt) {
            isStop = true;

            if (scanTimer != null) {
                scanTimer.cancel();
            }
            if (shineAdapter != null) {
                shineAdapter.stopScanning(this);
            }

            cancel(mayInterupt);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            scanFound = false;
            listShineDevice = new ArrayList<ShineDevice>();

            shineAdapter = ShineAdapter.getDefaultAdapter(context);
            shineAdapter.getHIDConnectedShines(retrieveCallback);

            // found all Gatt connected devices
            List<ShineDevice> listShineDevice = shineAdapter.getGattConnectedShines();
            Log.d(TAG, "Inside SyncProfile.onPreExecute - getGattConnectedShines.size=" + listShineDevice.size() + ", retrieveCallback=" + retrieveCallback);
            for (final ShineDevice d : listShineDevice) {
                onDeviceFound(d, 0, false);
            }


            // A device already known for this serial ends the scan step at once.
            if (currentDevice != null && serial.equals(currentDevice.getSerialNumber())) {
                Log.d(TAG, "Inside SyncProfile.ShineDeviceScanWorker - currentDevice is already existed");
                if (!isStop) {
                    isStop = true;
                    SyncProfile.this.scanFound = true;
                    doNext();
                }
            } else if (action != Command.LINK) {
                ShineDevice device = buttonService.getScannedDevice(serial);
                if (device != null) {
                    currentDevice = device;
                    SyncProfile.this.scanFound = true;
                    Log.d(TAG, "Inside SyncProfile.ShineDeviceScanWorker - Found currentDevice in scan repo");
                    if (!isStop) {
                        isStop = true;
                        doNext();
                    }
                }
            }

            // Non-LINK flows scan for 30 s; LINK keeps the constructor's timeOut.
            if (action != Command.LINK) {
                timeOut = RECONNECT_SCAN_TIMEOUT;
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.getInstance(context).log(logId, "Stop scanning");
        }

        @Override
        protected void onCancelled(Integer integer) {
            super.onCancelled(integer);
            LogUtil.getInstance(context).log(logId, "Stop scanning");
        }

        @Override
        protected Integer doInBackground(Context... params) {
            if (!isStop) {
                LogUtil.getInstance(context).log(logId, "Start scanning for " + serial + ", timeout:" + (timeOut / 1000) + " secs");
                Log.d(TAG, "Start scanning for " + serial + ", timeout=" + (timeOut / 1000) + " secs");

                try {
                    if (!isStop) {
                        shineAdapter.startScanning(this);
                        scanTimer = new Timer();
                        scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                ShineAdapter.getDefaultAdapter(context).stopScanning(scanWorker);

                                // At expiry without a connected profile, connected devices get one
                                // more check, then this timer thread waits on locker for up to
                                // timeOut ms; stopScan's notify ends the wait early.
                                if (currentDevice == null || shineProfile == null) {
                                    Log.i(TAG, "Not Found - Retrieving connected shines again before end scan. Timeout 12s, retrieveCallback=" + retrieveCallback);
                                    // found all gatt connected devices
                                    List<ShineDevice> listShineDevice = shineAdapter.getGattConnectedShines();
                                    Log.d(TAG, "Connected gatt devices=" + listShineDevice.size());
                                    for (final ShineDevice d : listShineDevice) {
                                        onDeviceFound(d, 0, false);
                                    }

                                    shineAdapter.getHIDConnectedShines(retrieveCallback);
                                    try {
                                        synchronized (locker) {
                                            locker.wait(timeOut);
                                        }
                                    } catch (InterruptedException e) {
                                        Log.e(TAG, "Error inside SyncProfile. ShineDeviceScanWorker - e=" + e);
                                    } finally {
                                        // Still nothing: any bond is removed, the mode is restored
                                        // for EDIT, notFound is reported and the queue is dropped.
                                        if (currentDevice == null || shineProfile == null) {
                                            Log.i(TAG, "Not Found - End scan");
                                            LogUtil.getInstance(context).log(logId, "Not found " + serial + ". End scan!");

                                            removeBond(currentDevice);

                                            isFailed = true;
                                            if (action == Command.EDIT) {
                                                mode = rollbackMode;
                                            }

                                            if (syncListener != null) {
                                                syncListener.notFound(action, serial, syncTask);
                                            }
                                            clearTask();
                                        }
                                    }
                                }
                            }

                            @Override
                            public boolean cancel() {
                                ShineAdapter.getDefaultAdapter(context).stopScanning(scanWorker);
                                return super.cancel();
                            }
                        };

                        scanTimer.schedule(scanTask, timeOut);
                    }
                } catch (Exception exception) {
                    ShineAdapter.getDefaultAdapter(context).stopScanning(this);
                }
            }

            return null;
        }

        /**
         * Each result is also handed to the service, which keeps the cache that onPreExecute
         * consults.
         */
        @Override
        public void onScanResult(ShineDevice shineDevice, int rssi) {
            onDeviceFound(shineDevice, rssi, false);

            if(buttonService != null) {
                buttonService.onDeviceFound(logId, shineDevice, rssi);
            }
        }

        @Override
        public void onScanFailed(ShineAdapter.ScanFailedErrorCode scanFailedErrorCode) {
            Log.d(TAG, "-----Inside onScanFailed caused by " + scanFailedErrorCode + "-----DO SOMETHING!!!!");
        }

        /**
         * Matches by serial, or by address when the device reports no serial. A match sets
         * scanFound, stores the device and address, marks HID connected for retrieved devices,
         * stops scanning and advances. Once scanFound is set, later calls only stop the scan, so
         * the step advances once. Every retrieved device is reported to the listener by address,
         * matched or not.
         */
        private void onDeviceFound(ShineDevice shineDevice, int rssi, boolean isRetrievedDevice) {
            if (SyncProfile.this.scanFound) {
                stopScan();
                return;
            }

            LogUtil.getInstance(context).onFoundDevice(logId, shineDevice.getSerialNumber());
            Log.d(TAG, "Inside SyncProfile.onDeviceFound - currentTask=" + syncTask
                    + " retrieve=" + isRetrievedDevice
                    + ", serial=" + shineDevice.getSerialNumber()
                    + ", mac=" + shineDevice.getAddress()
                    + ", candidate=" + serial + ", mac=" + macAddress);
            if (isRetrievedDevice) {
                if (syncListener != null) {
                    syncListener.onHidConnectionStateChangedMac(shineDevice.getAddress(), BluetoothProfile.STATE_CONNECTED);
                }
            }

            if (serial != null && serial.equals(shineDevice.getSerialNumber())) {
                Log.i(TAG, "Found " + serial + " - End scan");

                SyncProfile.this.scanFound = true;

                LogUtil.getInstance(context).log(logId, "Found: " + shineDevice.getSerialNumber() + ", Candidate: " + serial + ". End scan.");
                macAddress = shineDevice.getAddress();
                setCurrentDevice(shineDevice);

                if (isRetrievedDevice) {
                    hidState = BluetoothProfile.STATE_CONNECTED;
                    syncListener.onHidConnectionStateChangedMac(macAddress, hidState);
                }

                Log.d(TAG, "Found " + shineDevice.getSerialNumber() + ", gatt=" + gattState + ", hid=" + hidState);

                stopScan();
                doNext();
            } else if (shineDevice.getAddress().equals(macAddress) && shineDevice.getSerialNumber() == null) {
                SyncProfile.this.scanFound = true;
                Log.d(TAG, "Inside SyncProfile.onDeviceFound - serial=NULL, candidate=" + serial + ". Using internal cache serial=" + serial + ", mac=" + macAddress);
                stopScan();
                setCurrentDevice(shineDevice);

                if (isRetrievedDevice) {
                    hidState = BluetoothProfile.STATE_CONNECTED;
                    syncListener.onHidConnectionStateChangedMac(macAddress, hidState);
                }

                Log.d(TAG, "Found " + serial + ", gatt=" + gattState + ", hid=" + hidState);
                doNext();
            }

            // Results arriving after the worker stopped, or outside a SCAN step, end the scan.
            if (isStop || syncTask != SyncTask.SCAN) {
                stopScan();
            }
        }
    }
}
