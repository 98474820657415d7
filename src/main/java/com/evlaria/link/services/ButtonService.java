/*
 * Runs as a bound Android service that keeps the user's Bluetooth buttons connected, relays their
 * events to the app by broadcast, and tracks location and separation alerts. Serials read from
 * ButtonsDataSource flow into connectQueue, where enqueue and dequeue start one connect at a time
 * through a SyncProfile kept in buttonDeviceList. SyncProfile reports back through the
 * SyncListener callbacks, which update the tracking sets, the database and the server, then
 * dequeue the next serial. Work arrives from internal broadcasts, from the binder interfaces
 * handed out by mButtonServiceHub, and from notification intents in onStartCommand. onCreate must
 * build the sets in initButtonDeviceList before startConnect and startScan run, and scan results
 * feed onDeviceFound, which caches devices and re-queues known buttons.
 */
package com.evlaria.link.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.ShineAdapter;
import com.evlaria.ble.shine.ShineConfiguration;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.link.IButtonControlInterface;
import com.evlaria.link.R;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.db.MappingDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonGallery;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.OtaState;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.listeners.FirmwareUpdaterListener;
import com.evlaria.link.listeners.SyncListener;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.manager.SoundManager;
import com.evlaria.link.manager.SyncProfile;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.models.Ringtone;
import com.evlaria.link.models.ScannedDevice;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.responses.VerifyButtonGalleryResponse;
import com.evlaria.link.satellites.IButtonServiceHub;
import com.evlaria.link.satellites.IEvlariaDeviceCallback;
import com.evlaria.link.satellites.ISatelliteInterface;
import com.evlaria.link.satellites.EvlariaButtonState;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.ui.ListButtonActivity;
import com.evlaria.link.utils.BluetoothUtils;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.Constant;
import com.evlaria.link.utils.LogUtil;
import com.evlaria.link.utils.MappingModeUtils;
import com.evlaria.link.utils.NetworkUtils;
import com.evlaria.link.utils.ServiceStreamingUtil;

import hugo.weaving.DebugLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class ButtonService extends Service implements SyncListener {

    private static final String TAG = "ButtonService";
    /**
     * Returned by getLatestFirmwareVersion when FirmwaresDataSource has no record for the model,
     * so new SyncProfiles receive this value in that case.
     */
    private static final String FIRMWARE_VERSION = "FL2.2.8r";

    /**
     * 1000 * 60 * 2 = 120000 ms; isBetterLocation treats two location readings further apart in
     * time than this as significantly newer or older, regardless of accuracy.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * 5 * 1 * 60 * 1000 = 300000 ms, the delay after which removeAndResendRequestGetLocation asks
     * for location updates again.
     */
    private static final int FIVE_MINUTES = 5 * 1 * 60 * 1000;

    /**
     * 12000 ms; startScan restarts a running scan only after this long, and the same value is
     * passed to each new SyncProfile together with NUM_RETRY.
     */
    private static final int TIME_OUT_SCAN = 12000;
    private static final int NUM_RETRY = 1;
    /**
     * 10000 ms wait after a separation rescan starts; when it ends and isSeparation is still set,
     * the ringtone and notification are issued.
     */
    private static final int TIME_OUT_RESCAN_SEPARATION = 10000;

    /**
     * Serial to the latest scan result for that button; getScannedDevice drops entries older than
     * five minutes when it reads them.
     */
    private ConcurrentHashMap<String, ScannedDevice> scannedDevices;
    /**
     * Serial to the SyncProfile that drives that button; most callbacks look the profile up here
     * and do little or nothing when it is absent.
     */
    private ConcurrentHashMap<String, SyncProfile> buttonDeviceList;
    /**
     * Serials of buttons this service tracks, loaded from the database by initButtonDeviceList and
     * grown by link requests; startConnect queues all of them.
     */
    private CopyOnWriteArraySet<String> stringSet;
    /**
     * Serials waiting for a connect attempt; dequeue takes the first in iteration order, and
     * isConnecting marks that an attempt taken from here is running.
     */
    private CopyOnWriteArraySet<String> connectQueue;
    /**
     * Serials not known to be connected; while non-empty, dequeue keeps foreground scanning alive
     * and onDeviceFound queues any of them that a scan reports.
     */
    private CopyOnWriteArraySet<String> notConnected;
    private CopyOnWriteArraySet<String> separationSet;// if enable separation, when disconnected, then scan
    /**
     * Serials allowed to receive a firmware image in onNeedUpdateFirmware without an EDIT action;
     * filled by link requests and OTA commands, emptied on success or failure.
     */
    private CopyOnWriteArraySet<String> otaQueue;
    /**
     * Serials awaiting a forced firmware update; doForceOta starts only the first, and each
     * success or failure removes it and starts the next.
     */
    private CopyOnWriteArraySet<String> forceOtaQueue;
    /**
     * Serial to log key, recorded by initButtonWithMode so later callbacks and mApiReceiver can
     * close the LogUtil log that belongs to the serial.
     */
    private HashMap<String, String> logKeys;
    /**
     * Keys built by buildPendingKey for requests in progress; hasPendingRequest and cancel read
     * it, and onSuccess and onFail remove the entry when the request ends.
     */
    private HashSet<String> pendingTasks;
    private SatelliteManager satelliteManager;
    /**
     * Start time of the latest scan, compared against TIME_OUT_SCAN by startScan.
     */
    private long lastScanTimeStamp;
    private boolean isScanning = false;
    private boolean isSeparation = false;
    /**
     * True while a connect taken from connectQueue is running; enqueue calls dequeue only when it
     * is false, which keeps connects one at a time.
     */
    private boolean isConnecting = false;
    /**
     * Last value computed by getLatestFirmwareVersion.
     */
    private String firmwareVersion;

    private NotificationCompat.Builder builder;
    /**
     * Starts at 999 and issueNotification raises it by one before each separation notification, so
     * each notification gets a new id.
     */
    private int notificationId = 999;

    private NotificationManager mNotificationManager;
    private ShineAdapter shineAdapter;

    /* Whether location sharing is enabled */
    private boolean isShareLocation = false;

    /* Tracking last known location from LocationManager Service */
    private Location lastKnowLocation;
    private long lastStartGetLocation;

    LocationManager locationManager;
    /**
     * Best location so far as judged by isBetterLocation; getLocation clears it once it is too old
     * or too inaccurate.
     */
    Location lastLocation;
    /**
     * One-shot timer created by startGetLocation; each new call cancels the previous timer so only
     * the latest check runs.
     */
    Timer getLocationTimer;
    /**
     * Serials whose location must be uploaded once even without a live link; the timer task in
     * startGetLocation removes each after sending.
     */
    Set<String> forceGetLocationQueue = new HashSet<>();

    /**
     * Returns the live map itself, so callers see and can change the service's own profiles.
     */
    public ConcurrentHashMap<String, SyncProfile> getButtonDeviceList() {
        return buttonDeviceList;
    }

    /**
     * Each bind receives the hub binder; the hub then hands out the internal or the satellite
     * interface depending on the caller's uid.
     */
    @DebugLog
    @Override
    public IBinder onBind(Intent intent) { return mButtonServiceHub; }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all had
     * unbound.
     */
    @DebugLog
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * Built and registered in onCreate; handles the command broadcasts sent on the message command
     * action.
     */
    private BroadcastReceiver messageReceiver;
    /**
     * Callback when a firmware download is complete
     */
    private final BroadcastReceiver downloadFirmwareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deviceModel = intent.getStringExtra("device_model");
            String versionNum = intent.getStringExtra("firmware_version");
            ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
            Set<String> serials = ds.getSerialsByDeviceModel(deviceModel);
            Log.d(TAG, "Inside " + TAG + ".downloadFirmwareReceiver" + ".onReceive - Downloaded firmware complete: deviceModel="
                    + deviceModel
                    + ", versionNumber=" + versionNum);
            // For each stored button of the downloaded model whose profile reports another
            // version, the profile version is updated only when the connected model matches, yet a
            // CHECK_FIRMWARE event is broadcast either way so listeners re-check. Serials without
            // a profile are skipped.
            for(String serial: serials) {
                SyncProfile profile = buttonDeviceList.get(serial);
                if (profile != null) {
                    if (!profile.getFirmwareVersion().equals(versionNum)) {
                        ShineProfile shineProfile = profile.getShineProfile();
                        String model = null;
                        if (shineProfile != null)
                            model = shineProfile.getModelNumber();
                        if(model != null && model.equals(deviceModel))
                            profile.setFirmwareVersion(versionNum);
                        ButtonEvent event = new ButtonEvent(serial, SyncTask.CHECK_FIRMWARE, true);
                        broadcastButtonEvent(event);
                    }
                }
            }
        }
    };

    /**
     * Callback when LocationManger change location
     */
    LocationListener locationListener = new LocationListener() {
        @DebugLog
        @Override
        public void onLocationChanged(Location location) {
            // lastKnowLocation takes every new reading unconditionally; with sharing on, updates
            // are removed now and requested again after five minutes.
            lastKnowLocation = location;
            if (isShareLocation) {
                Log.d(TAG, "locationListener" + " - " + "onLocationChanged: lastKnowLocation=" + lastKnowLocation);
                removeAndResendRequestGetLocation();
            }

            // Only a reading that isBetterLocation accepts becomes lastLocation and is written to
            // the buttons; for example a reading more than two minutes newer is accepted whatever
            // its accuracy.
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
                List<Button> buttonList = ds.getAllButtons();
                for (Button button : buttonList) {
                    SyncProfile syncProfile = buttonDeviceList.get(button.getSerialNum());
                    // Skips a button unless it is in forceGetLocationQueue or has a profile with
                    // GATT or HID state 2; forced serials are not removed here, only by the timer
                    // task in startGetLocation.
                    if (!forceGetLocationQueue.contains(button.getSerialNum()) && (syncProfile == null ||
                            (syncProfile.getGattState() != 2 && syncProfile.getHidState() != 2))) {
                        Log.d(TAG, "onLocationChanged " + button.getSerialNum() + " not update bz disconnected");
                        continue;
                    }
                    button.setLastLocation(location);
                    ds.updateLocation(button, button.getLocationString());
                    /**
                     * update location to ui
                     */
                    Intent intent = new Intent();
                    intent.setAction("com.evlaria.link.db.event");
                    intent.putExtra("command", Command.UPDATE_LOCATION);
                    intent.putExtra("serial_number", button.getSerialNum());
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private final BroadcastReceiver mApiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ButtonApiResponse response = (ButtonApiResponse) intent.getSerializableExtra("service_response");
            if (response != null) {
                // Only LINK responses are handled: code 601 sets result code 5 and code 1000 sets
                // 0 on the serial's log, any other code leaves the result unset, and the log is
                // then ended and uploaded.
                if (response.getCommand() == Command.LINK) {
                    EditButtonResponse rs = (EditButtonResponse) response;
                    String key = logKeys.get(rs.getSerialNum());
                    if (response.getCode() == 601) {
                        LogUtil.getInstance(ButtonService.this).setResultCode(key, 5);
                    } else if (response.getCode() == 1000) {
                        LogUtil.getInstance(ButtonService.this).setResultCode(key, 0);
                    }
                    LogUtil.getInstance(ButtonService.this).endLog(key);
                    LogUtil.getInstance(ButtonService.this).uploadLog(key);
                }
            }
        }
    };

    private BroadcastReceiver bluetoothReceiver;
    private ShineAdapter.ShineScanCallback mScanCallback = new ShineAdapter.ShineScanCallback() {
        @Override
        public void onScanResult(com.evlaria.ble.shine.ShineDevice shineDevice, int rssi) {
            // Every scan result goes to onDeviceFound first with an empty log key, so the cache
            // and connect queue are updated before the separation check below.
            onDeviceFound("", shineDevice, rssi);
            long currentTime = System.currentTimeMillis();
            // During a separation rescan, seeing an alert-enabled button that is in separationSet
            // stops the ringtone and clears its entry; when the set becomes empty the rescan ends.
            if (isSeparation) {
                String serial = shineDevice.getSerialNumber();
                Log.d(TAG, "time=" + (currentTime - lastScanTimeStamp) + ", serial=" + serial);
                ButtonsDataSource ds = new ButtonsDataSource(getApplicationContext());
                Button button = ds.getButtonBySerial(serial);
                if (button!= null && button.isEnableSeparationAlert()) {
                    if (separationSet.contains(serial)) {
                        SoundManager.getInstance(ButtonService.this).stopPlayRingtone();
                        separationSet.remove(serial);
                        Log.d(TAG, "success - serial=" + serial);
                        if (separationSet.size() <= 0) {
                            isSeparation = false;
                            stopScan();
                        }
                    }
                }
            }
        }

        @Override
        public void onScanFailed(ShineAdapter.ScanFailedErrorCode scanFailedErrorCode) {
            // Only logs; isScanning stays as it was, so startScan waits out the 12000 ms rule
            // before trying again.
            Log.d(TAG, "-----Inside onScanFailed caused by " + scanFailedErrorCode + "-----DO SOMETHING!!!!");
        }
    };

    @DebugLog
    @Override
    public void onCreate() {
        super.onCreate();
        FlurryAgent.onStartSession(this);
        Log.d(TAG, "Inside ButtonService.onCreate");

        // The location manager is kept for the whole service life; location requests below and in
        // the message receiver use it.
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        satelliteManager = SatelliteManager.getInstance(this);
        logKeys = new HashMap<>();
        scannedDevices = new ConcurrentHashMap<>();;

        // The stored enable_share_location string decides sharing: missing or empty means off,
        // otherwise Boolean.parseBoolean applies, so only "true" in any letter case turns it on
        // and starts location updates.
        ConfigDataSource ds = new ConfigDataSource(this);
        if (ds != null) {
            String isShareLocationStr = ds.getConfigByKey("enable_share_location");
            if (isShareLocationStr == null || isShareLocationStr.isEmpty()) {
                isShareLocation = false;
            } else {
                isShareLocation = Boolean.parseBoolean(isShareLocationStr);
                if (isShareLocation) {
                    sendRequestGetLocation();
                }
            }
        }

        // When SDKSetting has no user id, the literal id below is passed instead; setUp runs
        // before the default ShineAdapter is fetched.
        String userId = SDKSetting.getUserId();
        if (userId == null){
            userId = "user@company.example";
        }
        SDKSetting.setUp(getApplicationContext(), userId);

        shineAdapter = ShineAdapter.getDefaultAdapter(this);

        // Must run before startConnect at the end and before any receiver fires, because it
        // creates connectQueue, notConnected, otaQueue and separationSet that those paths read.
        initButtonDeviceList();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // bluetoothReceiver is already non-null here because the instance initializer after the
        // state field created it when the service object was constructed.
        registerReceiver(bluetoothReceiver, filter);

        // This and the other receivers below accept broadcasts only from senders holding
        // Constant.INTERNAL_BROADCAST_PERMISSION, unlike the Bluetooth state receiver above.
        IntentFilter filterApi = new IntentFilter(
                "com.evlaria.link.api.response");
        // Registers its filters
        registerReceiver(mApiReceiver, filterApi, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        IntentFilter filterDownloadFw = new IntentFilter(
                "com.evlaria.link.update_fw"
        );
        // Registers its filters
        registerReceiver(downloadFirmwareReceiver, filterDownloadFw, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        IntentFilter filterDbEvent = new IntentFilter("com.evlaria.link.db.event");
        registerReceiver(actionDbEventReceiver, filterDbEvent, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("com.evlaria.link.message.command");

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG, "Message receive");

                // Each command arrives as a serializable Command extra, and the cases read their
                // target serial from the serial_number extra.
                Command command = (Command) intent.getSerializableExtra("command");
                Log.v(TAG, "Inside " + TAG + ".messageReceiver" + ".onReceive - command=" + command.name());
                switch (command) {
                    case UNLINK: {
                        String serial = intent.getStringExtra("serial_number");
                        disconnect(serial, true);
                        break;
                    }
                    case START_SCAN: {
                        // START_SCAN scans only while some button is not connected, but always
                        // starts a location check.
                        if (!notConnected.isEmpty()) {
                            startScan();
                        }
                        startGetLocation();
                        break;
                    }
                    case STOP_SCAN: {
                        stopScan();
                        boolean enterForeground = intent.getBooleanExtra("enterForeground", false);
                        Log.d(TAG, "command=" + Command.STOP_SCAN + ", enterBackground=" + enterForeground);
                        if (enterForeground) {
                            // close the GATT connections of FL.2.0 buttons
                            ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
                            Set<String> serials = ds.getSerialsByDeviceModel("FL.2.0");
                            for(String serial: serials) {
                                SyncProfile profile = buttonDeviceList.get(serial);
                                if(profile != null)
                                    profile.closeGattConnection();
                            }
                        }
                        break;
                    }
                    case LIST_CONNECTED: {

                        // LIST_CONNECTED re-queues each profile lacking state 2 on GATT or HID,
                        // re-broadcasts each button's state, and when the map is missing or empty
                        // rebuilds it and connects every stored serial.
                        if (buttonDeviceList!=null && buttonDeviceList.size() != 0) {
                            for (String serial : buttonDeviceList.keySet()) {
                                SyncProfile profile = buttonDeviceList.get(serial);
                                if (profile != null) {
                                    if (profile.getGattState() != 2 ||
                                            profile.getHidState() != 2) {
                                        enqueue(profile.getSerial());
                                    }
                                } else
                                    enqueue(serial);
                                broadcastConnected(buttonDeviceList.get(serial).getSerial());
                            }
                        } else {
                            initButtonDeviceList();
                            startConnect();
                        }
                        // Then merges every unconnected serial into the queue, calling dequeue
                        // only when the queue was empty, because dequeue with an empty result
                        // starts a connect even while another one runs.
                        if (connectQueue != null && notConnected != null && notConnected.size() > 0) {
                            boolean needStart = connectQueue.isEmpty();
                            connectQueue.addAll(notConnected);
                            if (needStart) {
                                dequeue("");
                            }
                        }
                        break;
                    }
                    case OTA: {

                        List<String> serials = intent.getStringArrayListExtra("listSerial");
                        Log.d(TAG, "Message receive OTA " + serials);
                        // Serials go into otaQueue, so onNeedUpdateFirmware hands them the image,
                        // and into forceOtaQueue, which doForceOta works through one serial at a
                        // time.
                        otaQueue.addAll(serials);
                        for(String serial: serials)
                            forceOtaQueue.add(serial);
                        doForceOta();
                        break;
                    }
                    case LINK:
                    case EDIT: {
                        String serial = intent.getStringExtra("serial_number");
                        Log.d(TAG, "Message receive " + command + ", serial=" + serial);
                        enqueue(serial);
                        break;
                    }
                    case START_STREAMING: {
                        String startStreamingSerial = intent.getStringExtra("serial_number");
                        // retrieveScannedProfile creates and registers a profile if none exists,
                        // so the streaming, animation, wrist-flick, clock and mapping commands can
                        // reach a serial not yet in the map.
                        SyncProfile startStreamingProfile = retrieveScannedProfile(startStreamingSerial);
                        if (startStreamingProfile != null) {
                            startStreamingProfile.startStreaming();
                        }
                        break;
                    }
                    case STOP_STREAMING: {
                        String serial = intent.getStringExtra("serial_number");
                        SyncProfile stopStreamingProfile = retrieveScannedProfile(serial);
                        if (stopStreamingProfile != null) {
                            Log.d(TAG, "Stop streaming button service");
                            stopStreamingProfile.stopStreaming();
                        }
                        break;
                    }

                    case PLAY_ANIMATION:
                        Log.i("+ A Play Animation", "ButtonService");
                        String playAnimSerial = intent.getStringExtra("serial_number");
                        SyncProfile playAnimProfile = retrieveScannedProfile(playAnimSerial);
                        playAnimProfile.playAnimation();
                        break;

                    case ENABLE_WRIST_FLICK:
                        Log.i("+ Enable WristFlick", "ButtonService");
                        String enableSerial = intent.getStringExtra("serial_number");
                        SyncProfile profile = retrieveScannedProfile(enableSerial);
                        profile.enableWristFlick();
                        break;

                    case DISABLE_WRIST_FLICK:
                        Log.i("+ Disable WristFlick", "ButtonService");
                        String disableSerial = intent.getStringExtra("serial_number");
                        SyncProfile dprofile = retrieveScannedProfile(disableSerial);
                        dprofile.disableWristFlick();
                        break;

                    case GET_RSSI: {
                        String serial = intent.getStringExtra("serial_number");
                        Log.d(TAG, "On get rssi with serial " + serial);
                        SyncProfile getRssiProfile = buttonDeviceList.get(serial);
                        if (getRssiProfile != null) {
                            getRssiProfile.readRssi();
                        }
                        break;
                    }
                    case LOG_OUT: {
                        disconnectAll();
                        break;
                    }
                    case ENABLE_CLOCK: {
                        String enClockSerial = intent.getStringExtra("serial_number");

                        SyncProfile enableClockProfile = retrieveScannedProfile(enClockSerial);
                        if (enableClockProfile != null) {
                            enableClockProfile.doEnableClock();
                        }
                        break;
                    }
                    case DISABLE_CLOCK: {
                        String disClockSerial = intent.getStringExtra("serial_number");
                        SyncProfile disableClockProfile = retrieveScannedProfile(disClockSerial);
                        if (disableClockProfile != null) {
                            ButtonsDataSource dataSource = new ButtonsDataSource(ButtonService.this);
                            Button button = dataSource.getButtonBySerial(disClockSerial);
                            if(button == null || button.getMode() == null || !MappingModeUtils.newCustomButtonType(button.getMode()))
                                disableClockProfile.doDisableClock();
                        }
                        break;
                    }
                    case MAPPINGS: {

                        String mappingSerial = intent.getStringExtra("serial_number");
                        Mapping mMapping = (Mapping) intent.getSerializableExtra("mappings");
                        Gesture gesture = (Gesture) intent.getSerializableExtra("gesture");
                        SyncProfile mappingProfile = retrieveScannedProfile(mappingSerial);
                        boolean isService = intent.getBooleanExtra("service", false);
                        // Without a mapping extra, a mapping holding only the gesture and action
                        // -999 is built; either way it becomes the single entry sent, replacing
                        // the profile's mapping list.
                        if (mMapping == null) {
                            mMapping = new Mapping();
                            mMapping.setGesture(gesture);
                            mMapping.setAction(-999);
                        }
                        mMapping.setIsServiceCommand(isService);
                        Set<Mapping> mappings = new HashSet<Mapping>();
                        mappings.add(mMapping);
                        mappingProfile.setMappingList(mappings);
                        break;
                    }
                    case STOP_RING_SEPARATION: {
                        SoundManager.getInstance(ButtonService.this).stopPlayRingtone();
                        isSeparation = false;
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancels only the notification with the current notificationId, the
                        // latest one issued; earlier separation notifications stay visible.
                        mNotifyMgr.cancel(notificationId);
                        separationSet.clear();
                        break;
                    }
                    case ENABLE_SHARE_LOCATION: {
                        // The flag follows the extra; turning sharing off only changes the flag,
                        // and updates already requested continue until removed elsewhere.
                        isShareLocation = intent.getBooleanExtra("enable_share_location", false);
                        Log.d(TAG, "messageReceiver" + " - " + "ENABLE_SHARE_LOCATION, isShareLocation=" + isShareLocation);
                        if (isShareLocation && locationManager != null) {
                            sendRequestGetLocation();
                        }
                        break;
                    }
                    default: {
                    }
                }
            }
        };
        registerReceiver(messageReceiver, theFilter, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        // These two sets are created last; receivers registered above without a handler run on the
        // main thread, which is busy here, so none can fire before onCreate returns.
        forceOtaQueue = new CopyOnWriteArraySet<>();
        pendingTasks = new HashSet<>();

        // Queues every stored serial and connects the first, then scans for the rest; startScan
        // does nothing in the background unless the last scan is older than 12000 ms.
        startConnect();
        startScan();
    }

    @DebugLog
    private synchronized void doForceOta() {
        // Starts only the first serial in forceOtaQueue and breaks; updateFirmwareSuccess and
        // onFail remove that serial and call back here to start the next. Example: queue {A, B}
        // updates A, and when A finishes, B. Requires a profile for the serial in
        // buttonDeviceList.
        for(String nextTask: forceOtaQueue) {
            Log.d(TAG, "Call ota " + nextTask);
            SyncProfile profile = buttonDeviceList.get(nextTask);
            profile.setAction(Command.OTA);
            profile.ota();
            break;
        }
    }

    /**
     * Asks the server for the latest firmware of the given model and, on every call, also for the
     * bolt firmware of model leo.
     */
    private void getLatestFirmware(String modelNumber) {
        Bundle params = new Bundle();
        params.putString("device_model", modelNumber);
        ButtonUtil.getInstance(this)
                .sendCommand(Command.GET_LATEST_FW, params);
        Bundle boltParams = new Bundle();
        boltParams.putString("device_model", "leo");
        ButtonUtil.getInstance(this).sendCommand(Command.GET_LATEST_BOLT_FW, boltParams);
    }

    /**
     * Recreates the queue and status sets on every call, discarding their contents, and marks
     * every stored serial as not connected; the profile map is built only when null, so a later
     * call keeps existing profiles.
     */
    private void initButtonDeviceList() {
        ButtonsDataSource ds = new ButtonsDataSource(this);
        stringSet = new CopyOnWriteArraySet<String>(ds.getAllSerials());
        connectQueue = new CopyOnWriteArraySet<String>();
        notConnected = new CopyOnWriteArraySet<String>();
        otaQueue = new CopyOnWriteArraySet<String>();
        separationSet = new CopyOnWriteArraySet<String>();
        if (stringSet != null && stringSet.size() > 0) {
            Log.v("Service", "LOOKING FOR " + stringSet.toString());
            notConnected.addAll(stringSet);
        }
        if (buttonDeviceList == null) {
            Log.v("Service", "create list button device");
            buttonDeviceList = new ConcurrentHashMap<String, SyncProfile>();
            // retrieveScannedProfile already puts the new profile into the fresh map, so this put
            // stores the same object again.
            for (String serial: stringSet) {
                buttonDeviceList.put(serial, retrieveScannedProfile(serial));
            }
        }
    }

    private void startScan() {
        Log.d(TAG, "Inside ButtonService.startScan" + " - scanning=" + isScanning + ", foreground=" + !LinkApplication.isWasInBackground);
        // While a scan runs, or while the app is in the background, a new scan starts only if the
        // last one began more than 12000 ms ago. Example: last start at t=0, a call at t=5000
        // returns, a call at t=13000 stops and restarts the scan.
        if (isScanning || LinkApplication.isWasInBackground) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastScanTimeStamp > TIME_OUT_SCAN) {
                Log.d(TAG, "Inside ButtonService.startScan" + " - Last scan is over " + TIME_OUT_SCAN + "ms. Start new scan.");
                shineAdapter.stopScanning(mScanCallback);
                isScanning = false;
            } else {
                return;
            }
        }
        // isScanning and the timestamp are set only when startScanning does not throw; a failure
        // just logs and leaves the flag false.
        try {
            shineAdapter.startScanning(mScanCallback);
            isScanning = true;
            lastScanTimeStamp = System.currentTimeMillis();
        } catch (Exception ex) {
            Log.e(TAG, "Error inside ButtonService.startScan" + " - e=" + ex);
        }
    }


    /**
     * Clears the flag before stopping, so a following startScan proceeds at once without the time
     * check.
     */
    private void stopScan() {
        Log.d(TAG, "Inside ButtonService.stopScan");
        isScanning = false;
        shineAdapter.stopScanning(mScanCallback);
    }

    /**
     * Adds every serial in stringSet to the queue and calls dequeue with an empty result, which
     * takes the first queued serial and connects it.
     */
    private void startConnect() {
        Log.v(TAG, "num button user is " +  stringSet.size());
        connectQueue.addAll(stringSet);
        dequeue("");
    }

    /**
     * Sends the HID and GATT states for the serial on the answer action, both 0 when no profile
     * exists, with firmware and wrist-flick flags, and reports the same states to the satellite
     * manager for third-party apps.
     */
    @DebugLog
    public void broadcastConnected(String serial) {
        Intent intent = new Intent();
        intent.putExtra("serial_number", serial);
        intent.setAction("com.evlaria.link.message.answer");

        int hidState = 0;
        int gattState = 0;
        if(buttonDeviceList != null) {
            SyncProfile profile = buttonDeviceList.get(serial);
            if (profile != null) {
                hidState = profile.getHidState();
                gattState = profile.getGattState();
                intent.putExtra("is_latest_firmware", profile.isLatestFirmware());
                intent.putExtra("wrist_flick", profile.isWristFlick());
                intent.putExtra("is_firmware_support_activity_tagging", profile.isFirmwareSupportActivityTagging());
            } else {
                Log.e(TAG, "buttonDeviceList not contain " + serial);
                intent.putExtra("is_latest_firmware", false);
                intent.putExtra("is_firmware_support_activity_tagging", false);
            }
        }
        intent.putExtra("state", hidState);
        intent.putExtra("gattState", gattState);
        this.sendBroadcast(intent);
        if (satelliteManager != null) {
            satelliteManager.onConnectionStateChanged(serial, gattState, hidState);
        }
    }
    /**
     * Wraps the command and code in a ButtonApiResponse sent on the error action; onFail uses
     * codes 600 and 602 here.
     */
    @DebugLog
    public void broadcastError(Command action, int code) {
        ButtonApiResponse apiError = new ButtonApiResponse();
        apiError.setCommand(action);
        apiError.setCode(code);
        Intent intent = new Intent();
        intent.setAction("com.evlaria.link.event.error");
        intent.putExtra("service_response", apiError);
        sendBroadcast(intent);
    }
    /**
     * The event is wrapped with Parcels; the OTA result and both connection states are added only
     * when a profile exists, so receivers must cope with them missing.
     */
    @DebugLog
    public void broadcastButtonEvent(ButtonEvent event) {
        Log.v("ButtonService", "event : " + event.getSerial() + " " + event.getTask());
        Parcelable wrappedButtonEvent = Parcels.wrap(event);
        Intent intent = new Intent();
        intent.putExtra("event", wrappedButtonEvent);
        intent.setAction("com.evlaria.link.event");
        SyncProfile profile = buttonDeviceList.get(event.getSerial());

        if (profile != null){
            intent.putExtra("is_ota_succeed", profile.isOtaSucceed());
            intent.putExtra("state", profile.getHidState());
            intent.putExtra("gattState", profile.getGattState());
        }
        sendBroadcast(intent);
    }
    /**
     * OTA progress goes out on its own action and carries no connection states.
     */
    @DebugLog
    public void broadcastOTAEvent(OtaEvent otaProcess) {
        Log.v("ButtonService", "process : " + otaProcess.getSerial() + " " + otaProcess.getProcess());
        Parcelable wrappedOTAEvent = Parcels.wrap(otaProcess);
        Intent intent = new Intent();
        intent.putExtra("ota_process", wrappedOTAEvent);
        intent.setAction("com.evlaria.link.ota.event");
        sendBroadcast(intent);
    }

    @DebugLog
    @Override
    public void onDestroy() {
        super.onDestroy();
        FlurryAgent.onEndSession(this);
        Log.d(TAG, "Inside ButtonService.onDestroy");
        if (bluetoothReceiver != null)
            unregisterReceiver(bluetoothReceiver);
        if (messageReceiver != null)
            unregisterReceiver(messageReceiver);
        if (mApiReceiver != null)
            unregisterReceiver(mApiReceiver);
        if (downloadFirmwareReceiver != null)
            unregisterReceiver(downloadFirmwareReceiver);
        if (actionDbEventReceiver != null)
            unregisterReceiver(actionDbEventReceiver);
    }

    /**
     * Latest adapter state from the Bluetooth broadcast; the initializer block after it builds
     * bluetoothReceiver during construction, before onCreate registers it.
     */
    private int state = BluetoothAdapter.STATE_ON;
    {
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // On Bluetooth off, each stored button's profile is notified and run
                        // through onConnectFailed, all mapped serials become unconnected, and
                        // pending connect and forced-OTA work is dropped.
                        case BluetoothAdapter.STATE_OFF:
                            Log.v(TAG, "Bluetooth off");
                            ButtonsDataSource ds = new ButtonsDataSource(
                                    ButtonService.this);
                            Set<String> serials = ds.getAllSerials();
                            for (String serial: serials) {
                                SyncProfile profile = buttonDeviceList.get(serial);
                                if(profile != null) {
                                    profile.onBluetoothOff();
                                }
                                onConnectFailed(serial);
                            }
                            notConnected.addAll(buttonDeviceList.keySet());
                            connectQueue.clear();
                            forceOtaQueue.clear();
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.v(TAG, "Turning Bluetooth off...");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            Log.v(TAG, "Bluetooth on");
                            // Waits one second on the thread delivering the broadcast before
                            // reconnecting; an interrupt ends the wait early and restores the
                            // flag. isScanning is then cleared so startScan begins a fresh scan
                            // without the time check.
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e) {
                                Thread.currentThread().interrupt(); // restore interrupted status
                            }
                            connectAll();
                            isScanning = false;
                            startScan();
                            break;

                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.v(TAG, "Turning Bluetooth on...");
                            break;
                    }
                }
            }
        };
    }

    /**
     * Returns 0 for a serial with no profile.
     */
    public int getGattState(String serial) {
        SyncProfile profile = buttonDeviceList.get(serial);
        return profile != null ? profile.getGattState() : 0;
    }

    @DebugLog
    private void connect(String serial) {

        // retrieveScannedProfile creates the profile when absent, so a profile is always present
        // here. A profile with a pending action and GATT state 2 is left alone and the queue moves
        // on to the next serial.
        SyncProfile profile = retrieveScannedProfile(serial);
        ButtonsDataSource ds = new ButtonsDataSource(this);
        Button button = ds.getButtonBySerial(serial);
        Log.d(TAG, "Inside " + TAG + ".connect - gattState=" + profile.getGattState() + ", hidState=" + profile.getHidState() + ", action=" + profile.getAction());
        if (profile.getAction() != Command.UNKNOWN && profile.getGattState() == 2) {
            Log.d(TAG, "Inside " + TAG + ".connect - Current syncProfile has pending task. Returning...");
            dequeue(serial);
        } else {
            // When both states are non-zero, only the mode is corrected if the stored one differs;
            // no connect is issued and dequeue is not called here, so isConnecting stays set until
            // another path advances the queue.
            if (profile.getGattState() != 0 && profile.getHidState() != 0) {
                if (button != null) {
                    if (profile.getMode() != button.getMode().getValue())
                        profile.changeMode((short) button.getMode().getValue());
                }
            } else {
                // Otherwise the stored mode and mappings are staged before connecting: preset
                // mappings for the new custom button types, else the rows saved for this serial,
                // with streaming actions flagged as service commands. Both go in as temporary
                // mapping lists.
                if (button != null) {
                    Log.d(TAG, "Inside " + TAG + " .connect Set mode" + button.getMode().getValue() + " for " + serial);
                    profile.setMode(button.getMode().getValue());
                }
                if (button != null && MappingModeUtils.newCustomButtonType(button.getMode())) {
                    List<Mapping> mappings = MappingModeUtils.getMappingModes(button.getMode());
                    Log.d(TAG, "Mapping Size=" + mappings.size());
                    if (mappings.size() != 0) {
                        Set<Mapping> mSetMapping = new HashSet<Mapping>();
                        for (Mapping mapping : mappings) {
                            if (ServiceStreamingUtil.isStreamingAction(mapping.getAction()))
                                mapping.setIsServiceCommand(true);
                            mSetMapping.add(mapping);
                            Log.d(TAG, "MappingSet.add=" + mapping.toString());
                        }
                        profile.setTmpMappingList(mSetMapping);
                    }
                } else {
                    MappingDataSource mappingDS = new MappingDataSource(this);
                    List<Mapping> mappings = mappingDS.getMappingsByButtonSerial(serial);
                    if (mappings.size() != 0) {
                        Set<Mapping> mSetMapping = new HashSet<Mapping>();
                        for (Mapping mapping : mappings) {
                            if (ServiceStreamingUtil.isStreamingAction(mapping.getAction()))
                                mapping.setIsServiceCommand(true);
                            mSetMapping.add(mapping);
                        }
                        profile.setTmpMappingList(mSetMapping);
                    }
                }
                // Marked unconnected until onConnectSuccess removes it.
                notConnected.add(serial);
                profile.connect();
            }
        }
    }
    @DebugLog
    private void disconnect(String serial, boolean isUnlink) {
        // The scan cache entry is dropped first. With no network, an unlink returns before any set
        // or map is touched, so the button stays tracked and connected.
        SyncProfile syncProfile = buttonDeviceList.get(serial);
        scannedDevices.remove(serial);
        if (syncProfile != null) {
            if (isUnlink) {
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    return;
                }
                // The action tells the profile's later onSuccess or onFail which flow ended; every
                // disconnect that is not an unlink is tagged LOG_OUT.
                syncProfile.setAction(Command.UNLINK);
            } else {
                syncProfile.setAction(Command.LOG_OUT);
            }
            syncProfile.disconnect();
        }
        // Removes the serial from every tracking set and the profile map, then asks ButtonUtil to
        // remove the button, whether or not a profile existed.
        stringSet.remove(serial);
        notConnected.remove(serial);
        connectQueue.remove(serial);
        buttonDeviceList.remove(serial);
        ButtonUtil.getInstance(ButtonService.this).removeButton(ButtonService.this, serial);
    }

    private SyncProfile retrieveScannedProfile(String serial) {
        SyncProfile profile = buttonDeviceList.get(serial);
        if (profile == null) {
            // For an unknown serial the stored code name is used; when none is stored and the scan
            // cache has the device, its address becomes the code name, saved both ways so serial
            // and address each map to the other.
            String codeName = ButtonUtil.getInstance(ButtonService.this).getString(this, serial);
            ScannedDevice scannedDevice = scannedDevices.get(serial);
            ShineDevice shineDevice = getScannedDevice(serial);
            if ((codeName.isEmpty() || codeName == null) && scannedDevice != null && scannedDevice.getShineDevice() != null) {
                codeName = scannedDevice.getShineDevice().getAddress();
                ButtonUtil.getInstance(this).setString(this, serial, codeName);
                ButtonUtil.getInstance(this).setString(this, codeName, serial);
            }

            // Each new profile receives the latest stored firmware version for model FL.2.1,
            // NUM_RETRY, TIME_OUT_SCAN, the cached device if seen within five minutes, and this
            // service as both context and SyncListener.
            profile = new SyncProfile(this.getBaseContext(), this, getLatestFirmwareVersion("FL.2.1"), NUM_RETRY, TIME_OUT_SCAN, serial, codeName, shineDevice, this);

            ButtonsDataSource ds = new ButtonsDataSource(this);
            Button button = ds.getButtonBySerial(serial);
            // Mode and app id come from the stored button when one exists; a serial that is being
            // linked has no stored row yet and gets neither here.
            if (button != null) {
                profile.setMode(button.getMode().getValue());
                profile.setAppId(button.getAppId());
            }
            buttonDeviceList.put(serial, profile);
        } else if (profile.getGattState() != 2){
            ShineDevice shineDevice = getScannedDevice(serial);
            profile.setCurrentDevice(shineDevice);
        }
        return profile;
    }

    @DebugLog
    public void initButtonWithMode(final String logKey, final String serial, final int mode, final boolean isLinkRequest, final int appId) {
        // Runs on an AsyncTask worker thread. A new serial gets a log, a profile and a place in
        // stringSet and the map; the log key is then recorded against the serial so later
        // callbacks can close that log.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SyncProfile profile = buttonDeviceList.get(serial);
                if (profile == null) {
                    LogUtil.getInstance(ButtonService.this).startLog(serial);
                    profile = retrieveScannedProfile(serial);
                    profile.setAction(isLinkRequest ? Command.LINK : Command.EDIT);
                    stringSet.add(serial);
                    buttonDeviceList.put(serial, profile);
                }
                // add infor to log
                logKeys.put(serial, logKey);
                LogUtil.getInstance(ButtonService.this).setSerial(logKey, serial);
                // process logic
                if (isLinkRequest) {
                    if (!LogUtil.getInstance(ButtonService.this).logExisted(logKey)) {
                        LogUtil.getInstance(ButtonService.this).startLog(logKey);
                        LogUtil.getInstance(ButtonService.this).setSerial(logKey, serial);
                    }
                    Log.d(TAG, "Inside " + TAG + ".initButtonWithMode - Prepare Link request then send it to server if link successfully");
                    profile.setLogId(logKey);
                    otaQueue.add(serial);
                    Log.d(TAG, "Inside " + TAG + " .initButtonWithMode Set mode" + mode + " for " + serial);
                    profile.setMode(mode);
                    profile.setAppId(appId);
                    profile.setAction(Command.LINK);
                    // clearMapping is set in both flows; onSuccess and onFail set it back to false
                    // when the action ends.
                    profile.setClearMapping(true);
                    if (MappingModeUtils.newCustomButtonType(ButtonType.fromInt(mode))) {
                        List<Mapping> mappings = MappingModeUtils.getMappingModes(ButtonType.fromInt(mode));
                        Log.d(TAG, "Mapping Size=" + mappings.size());
                        if (mappings.size() != 0) {
                            Set<Mapping> mSetMapping = new HashSet<Mapping>();
                            for (Mapping mapping : mappings) {
                                if (ServiceStreamingUtil.isStreamingAction(mapping.getAction()))
                                    mapping.setIsServiceCommand(true);
                                mSetMapping.add(mapping);
                                Log.d(TAG, "Mapping Size add");
                            }
                            profile.setTmpMappingList(mSetMapping);
                        }
                    }
                    profile.connect();
                } else {
                    Log.d(TAG, "Inside " + TAG + ".initButtonWithMode - Prepare Edit request then send it to server if set mode successfully");
                    profile.setAction(Command.EDIT);
                    profile.setLogId(logKey);
                    profile.setAppId(appId);
                    profile.setClearMapping(true);
                    if (MappingModeUtils.newCustomButtonType(ButtonType.fromInt(mode))) {
                        List<Mapping> mappings = MappingModeUtils.getMappingModes(ButtonType.fromInt(mode));
                        Log.d(TAG, "Mapping Size=" + mappings.size());
                        if (mappings.size() != 0) {
                            Set<Mapping> mSetMapping = new HashSet<Mapping>();
                            for (Mapping mapping : mappings) {
                                if (ServiceStreamingUtil.isStreamingAction(mapping.getAction()))
                                    mapping.setIsServiceCommand(true);
                                mSetMapping.add(mapping);
                                Log.d(TAG, "Mapping Size add");
                            }
                            profile.setMappingList(mSetMapping);
                        }
                    }
                    profile.changeMode((short)mode);
                }

               // Every request, link or edit, also starts a location check and a one-minute upload
               // timer.
               startGetLocation();
                return null;
            }
        };
        task.execute();
    }

    @DebugLog
    private void clearData() {
        // Each profile's listeners receive a failed DONE event before the map is emptied; the
        // tracking sets and queues are emptied afterwards.
        for (String serial: buttonDeviceList.keySet())
            broadcastButtonEvent(new ButtonEvent(serial, SyncTask.DONE, false));
        buttonDeviceList.clear();
        stringSet.clear();
        notConnected.clear();
        connectQueue.clear();
        forceOtaQueue.clear();
    }

    @DebugLog
    private void connectAll() {
        // Does nothing without a stored email. With profiles, each action is reset to UNKNOWN, so
        // connect does not skip them and onDeviceFound may queue them, and all are queued; with
        // none, the list is rebuilt from the database.
        String email = new ConfigDataSource(ButtonService.this).getConfigByKey("email");
        Log.d(TAG, "Inside ButtonService.connectAll" + " - email=" + email);
        if (email != null && !email.isEmpty()) {
            if (buttonDeviceList != null && buttonDeviceList.size() > 0) {
                for(SyncProfile profile: buttonDeviceList.values())
                    profile.setAction(Command.UNKNOWN);
                connectQueue.addAll(buttonDeviceList.keySet());
                Log.d(TAG, "Inside " + TAG + ".connectAll - queue=" + connectQueue.toString());
                dequeue("");
            } else {
                Log.d(TAG, "Inside " + TAG + ".connectAll - initButtonDeviceList...");
                initButtonDeviceList();
                startConnect();
            }
        }
    }
    @DebugLog
    private void disconnectAll() {

        // isConnecting is cleared at once. The task reads the stored serials before
        // ButtonSqliteHelper wipes the data, then disconnects each with LOG_OUT and empties
        // memory; the scan cache clear and stopScan below run on the calling thread without
        // waiting for it.
        isConnecting = false;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
                Set<String> serials = ds.getAllSerials();
                ButtonSqliteHelper.getInstance(ButtonService.this).clearData();
                Log.d(TAG, "Inside ButtonService.disconnectAll" + " - remove all serials: " + stringSet.toString());
                for(String serial : serials) {
                    try {
                        // An interrupt during the sleep skips that serial's disconnect and sets
                        // the interrupt flag again, after which each later sleep throws at once
                        // and the remaining serials are skipped too.
                        Thread.sleep(100);
                        disconnect(serial, false);
                    } catch (Exception e) {
                        Log.e(TAG, "Error inside ButtonService.disconnectAll" + " - e=" + e);
                        Thread.currentThread().interrupt();
                    }
                }

                clearData();
                Log.d(TAG, "Inside ButtonService.disconnectAll" + " - stringSet.size=" + stringSet.size() + ", buttonDeviceList.size=" + buttonDeviceList.size());
                return null;
            }
        };
        task.execute();
        scannedDevices.clear();
        stopScan();
    }

    /**
     * Opens a LogUtil log for the key and records that scanning started.
     */
    @DebugLog
    private void startLog(String key) {

        LogUtil.getInstance(this).startLog(key);
        LogUtil.getInstance(this).log(key, "Start scanning");
    }

    private void log(String key, String message) {
        LogUtil.getInstance(this).log(key, message);
    }

    /**
     * Sets the result code, ends the log and uploads it, in the same order the other log closers
     * in this class use.
     */
    private void stopLog(String key, int resultCode) {
        LogUtil.getInstance(this).setResultCode(key, resultCode);
        LogUtil.getInstance(this).endLog(key);
        LogUtil.getInstance(this).uploadLog(key);
    }

    public final com.evlaria.ble.shine.ShineDevice getScannedDevice(String serial) {
        com.evlaria.ble.shine.ShineDevice shineDevice = null;
        ScannedDevice scannedDevice = scannedDevices.get(serial);
        if (scannedDevice != null) {
            // Returns the cached device only if it was seen under five minutes ago; an older entry
            // is removed and null returned. Example: seen at t=0, a read at 4 minutes gets the
            // device, a read at 6 minutes gets null and drops the entry.
            long delta = System.currentTimeMillis() - scannedDevice.getTime();
            if (delta < TimeUnit.MINUTES.toMillis(5))
            {
                shineDevice = scannedDevice.getShineDevice();
            } else {
                scannedDevices.remove(serial);
            }
        }
        return shineDevice;
    }

    public void removeScannedDevice(String serial){
        scannedDevices.remove(serial);
    }

    public void onDeviceFound(String key, com.evlaria.ble.shine.ShineDevice shineDevice, int rssi) {
        // Only serials starting with F are handled; any other device, or one without a serial, is
        // ignored.
        if (shineDevice.getSerialNumber() != null && shineDevice.getSerialNumber().startsWith("F")) {
            LogUtil.getInstance(this).onFoundDevice(key, shineDevice.getSerialNumber());
            ScannedDevice scannedDevice = scannedDevices.get(shineDevice.getSerialNumber());
            // New serials get a cache entry; known ones are refreshed, including the time, which
            // restarts their five-minute window.
            if (scannedDevice == null) {
                scannedDevice = new ScannedDevice(shineDevice, rssi);
                scannedDevices.put(shineDevice.getSerialNumber(), scannedDevice);
            } else {
                scannedDevice.setShineDevice(shineDevice);
                scannedDevice.setRssi(rssi);
                scannedDevice.setTime(System.currentTimeMillis());
            }
            String serial = shineDevice.getSerialNumber();
            // Unconnected serials are queued unless already queued; otherwise a mapped profile
            // with no pending action and without state 2 on either link is queued again.
            if (notConnected.contains(serial)) {
                if (!connectQueue.contains(serial)) {
                    enqueue(serial);
                }
            } else {
                SyncProfile syncProfile = buttonDeviceList.get(serial);
                // a profile whose link or mode change is running is left to that flow
                if(syncProfile != null && syncProfile.getAction() == Command.UNKNOWN && (syncProfile.getGattState() != 2 || syncProfile.getHidState() != 2)) {
                    enqueue(serial);
                }
            }
        }
    }
    @DebugLog
    private void cancelConnecting(String key, String serial, int result) {
        // Closes the log with the given result first. For a serial, an unfinished connect is
        // cancelled and its action reset; a profile with GATT state 2 is not cancelled but is
        // still forgotten by the map and every tracking set.
        LogUtil.getInstance(this).setResultCode(key, result);
        LogUtil.getInstance(this).endLog(key);
        LogUtil.getInstance(this).uploadLog(key);
        if (serial != null) {
            SyncProfile profile = buttonDeviceList.get(serial);
            if (profile != null && profile.getGattState() != 2) {
                profile.setAction(Command.UNKNOWN);
                profile.cancelConnecting();
            }
            buttonDeviceList.remove(serial);
            stringSet.remove(serial);
            connectQueue.remove(serial);
            notConnected.remove(serial);
        }
    }

    /**
     * An empty queue means no connect is running, so the flag is cleared; the serial is added and,
     * when nothing is connecting, dequeue starts it. Synchronized with dequeue so the queue and
     * flag change together.
     */
    private synchronized void enqueue(String serial) {
        Log.d(TAG, "Inside ButtonService.enqueue - queue=" + connectQueue.toString() + ", candidate=" + serial + ", notConnected=" + notConnected.toString());
        if(connectQueue.size() == 0)
            isConnecting = false;
        if (!connectQueue.contains(serial)) {
            Log.d(TAG, "Enqueue " + serial + ", isConnecting=" + isConnecting);
            connectQueue.add(serial);
        } else {
            SyncProfile syncProfile = buttonDeviceList.get(serial);
            if(syncProfile != null && syncProfile.getAction() == Command.UNKNOWN) {
                Log.d(TAG, "Enqueue " + serial + ", isConnecting=" + isConnecting);
                connectQueue.add(serial);
            }
        }

        if (!isConnecting) {
            dequeue("");
        }
    }

    /**
     * result is the serial whose attempt just ended, or empty to simply start the queue; scanning
     * stops whenever every button is connected.
     */
    private synchronized void dequeue(String result) {
        Log.d(TAG, "Inside " + TAG + ".dequeue - serial=" + result + ", queue=" + connectQueue.toString());
        if(notConnected.isEmpty())
            stopScan();
        // A queued or empty result removes that serial and frees the slot, then the next serial is
        // connected with scanning stopped; an empty queue instead resumes foreground scanning
        // while buttons remain unconnected. Example: queue {A, B}, dequeue(A) connects B.
        if (connectQueue.contains(result) || result.isEmpty()) {
            connectQueue.remove(result);
            isConnecting = false;
            if (connectQueue.isEmpty()) {
                isConnecting = false;
            }
            if (!isConnecting) {
                if (connectQueue.size() > 0) {
                    String nextTask = connectQueue.iterator().next();
                    isConnecting = true;
                    stopScan();
                    connect(nextTask);
                } else {
                    // There is no job left
                    Log.d(TAG, "Inside ButtonService.dequeue - Queue is empty. In background=" + LinkApplication.isWasInBackground + ", notConnected=" + notConnected.toString());
                    isConnecting = false;
                    if(!LinkApplication.isWasInBackground && !notConnected.isEmpty())
                        startScan();
                }
            }
        } else  {
            // A result that is not queued leaves a running connect alone and clears the flag only
            // when nothing is queued.
            if (connectQueue.isEmpty()) {
                isConnecting = false;
            }
        }
    }
    // Callback
    @DebugLog
    @Override
    public void onSyncing(String serial) {
    }
    @Override
    @DebugLog
    public void notFound(Command action, String serial, SyncTask currentTask) {
        // Frees the queue slot, marks the serial unconnected and runs onFail; because onFail
        // removes the profile of a failed LINK, the pairing report below then uses app id 0.
        Log.d(TAG, "onConnectFailed (notFound)");
        dequeue(serial);
        notConnected.add(serial);
        onFail(action, serial, currentTask);

        //Support 3rd party app
        SyncProfile profile = buttonDeviceList.get(serial);
        if (profile != null) {
            satelliteManager.onPair(profile.getAppId(), serial, false, null);
        } else {
            satelliteManager.onPair(0, serial, false, null);
        }
    }

    @DebugLog
    @Override
    public void onConnectSuccess(final String serial) {
        Log.d(TAG, "onConnectSuccess");
        // Saves serial and MAC address under each other for onHidConnectionStateChangedMac. With a
        // stored button and a model report, fetches the latest firmware, saves firmware, model and
        // connect time in seconds, and ends a pending separation alert for the serial.
        SyncProfile syncProfile = buttonDeviceList.get(serial);
        if (syncProfile != null) {
            ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
            Button button = ds.getButtonBySerial(serial);
            ButtonUtil.getInstance(ButtonService.this).setString(ButtonService.this, serial, syncProfile.getMacAddress());
            ButtonUtil.getInstance(ButtonService.this).setString(ButtonService.this, syncProfile.getMacAddress(), serial);
            if (button != null && syncProfile.getShineProfile() != null) {
                String newVersion = syncProfile.getShineProfile().getModelNumber();
                getLatestFirmware(newVersion);
                button.setFirmwareVer(syncProfile.getShineProfile().getFirmwareVersion());
                button.setModel(newVersion);
                button.setLastTimeConnected(new Date().getTime() / 1000);
                Log.d(TAG, "onConnectSuccess, update local firmware=" + button.getFirmwareVer() + ", model=" + button.getModel());
                ds.update(button);
                if (separationSet.contains(serial)) {
                    SoundManager.getInstance(ButtonService.this).stopPlayRingtone();
                    separationSet.remove(serial);
                    Log.d(TAG, "onConnectSuccess - separationSet.size=" + separationSet.size());
                    if (separationSet.size() <= 0) {
                        isSeparation = false;
                        stopScan();
                    }
                }
                else {
                    Log.d(TAG, "separationSet not contains " + serial);
                }
            }
        }
        notConnected.remove(serial);
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.CONNECT, true));
        broadcastConnected(serial);
        // dequeue for this serial runs after 5000 ms, so until then isConnecting stays set and
        // enqueue starts no other connect.
        Handler h = new Handler(getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                dequeue(serial);
            }
        }, 5000L);

        // Queues the serial for an upload by the one-minute location timer.
        forceGetLocation(serial);
    }

    @DebugLog
    @Override
    public void onConnectFailed(final String serial) {
        Log.d(TAG, "onConnectFailed");
        // Frees the queue slot first. If HID is still at state 2 the serial is queued again after
        // 500 ms; otherwise it waits in notConnected for a scan hit. A serial without a profile
        // only gets the failed CONNECT event.
        dequeue(serial);
        if (buttonDeviceList.containsKey(serial)) {
            SyncProfile profile = buttonDeviceList.get(serial);
            Log.d(TAG, "Inside " + TAG + ".onConnectFailed - serial=" + serial + ", hidState=" + profile.getHidState());
            if(profile.getHidState() == 2) {
                Handler h = new Handler(getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enqueue(serial);
                    }
                }, 500L);
            } else
                notConnected.add(serial);
        }

        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.CONNECT, false));
    }

    @DebugLog
    @Override
    public void onSetConnectionParamSuccess(String serial) {

        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_CONNECT_PARAM, true));
    }

    @DebugLog
    @Override
    public void onSetConnectionParamFailed(String serial) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_CONNECT_PARAM, false));
    }

    @DebugLog
    @Override
    public void onFirmwareLatest(String serial) {

        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.UPDATE_FIRMWARE_LASTED, true));
    }

    @DebugLog
    @Override
    public void onNeedUpdateFirmware(String serial, FirmwareUpdaterListener firmwareUpdaterListener) {
        try {
            Log.v(TAG, "ButtonService.onNeedUpdateFirmware");
            // Starts from the firmware image bundled as a raw resource.
            byte[] firmware = IOUtils.toByteArray(getApplicationContext().getResources().openRawResource(R.raw.fw_flash_2_2_8r));

            String url = getLatestFirmwareVersion("FL.2.1");
            Log.d(TAG, "firmware version is" + url);

            // With a version value, the image is read instead from the app files directory under
            // that value's last path segment; if the file is missing the method returns without
            // calling the listener, so the update waits for a download.
            if(url != null) {
                String fileLocation = getFilesDir() + "/" + FilenameUtils.getName(url);
                try {
                    InputStream file = new FileInputStream(fileLocation);
                    // read the file
                    firmware = IOUtils.toByteArray(file);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "Firmware not found, wait for downloading");
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Error inside " + TAG + ".onNeedUpdateFirmware - e=" + e);
                    return;
                }
            }


            // The image is handed over for serials in otaQueue or profiles running EDIT; in every
            // other case the listener receives null.
            if (otaQueue.contains(serial)) {
                firmwareUpdaterListener.onUpdateFirmware(firmware);
            } else {
                SyncProfile profile = buttonDeviceList.get(serial);
                if(profile != null && profile.getAction() == Command.EDIT) {
                    firmwareUpdaterListener.onUpdateFirmware(firmware);
                }
                else {
                    if(profile != null)
                        Log.v(TAG, TAG + ".onNeedUpdateFirmware - action=" + profile.getAction() + ", Waiting for user input...");
                    else
                        Log.v(TAG, TAG + ".onNeedUpdateFirmware - Waiting for user input...");
                    firmwareUpdaterListener.onUpdateFirmware(null);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @DebugLog
    @Override
    public void startUpdateFirmware(String serial) {
        Log.v(TAG, "start update firmware of button " + serial);
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.START_UPDATE_FIRMWARE, true));
    }

    @DebugLog
    @Override
    public void onUpdateFirmwareProgress(String serial, float process) {

        broadcastOTAEvent(new OtaEvent(serial, process));
    }

    @DebugLog
    @Override
    public void updateFirmwareFailed(String serial) {

        Log.v(TAG, " update firmware fail of button " + serial);
        // A failed update during LINK also drops the serial from stringSet; the otaQueue entry
        // goes in either case.
        otaQueue.remove(serial);
        SyncProfile profile = buttonDeviceList.get(serial);
        if(profile != null && profile.getAction() == Command.LINK)
            stringSet.remove(serial);
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.UPDATE_FIRMWARE, false));
    }

    @DebugLog
    @Override
    public void updateFirmwareSuccess(String serial) {
        // Moves the forced-OTA chain on before anything else. Outside a LINK flow the new version
        // is sent to the server with EDIT; during LINK, onSuccess sends the version with the link
        // request.
        otaQueue.remove(serial);
        forceOtaQueue.remove(serial);
        doForceOta();
        SyncProfile profile = buttonDeviceList.get(serial);
        if(profile != null && profile.getAction() != Command.LINK) {
            Bundle params = new Bundle();
            params.putString("serial_number", serial);
            params.putString("firmware_version", profile.getFirmwareVersion());
            ButtonUtil.getInstance(ButtonService.this)
                    .sendCommand(Command.EDIT, params);
        }
        ButtonsDataSource ds = new ButtonsDataSource(this);
        Button button = ds.getButtonBySerial(serial);
        // Saves the profile's version and the reported model, keeping the stored model when the
        // report is empty, then waits 500 ms before the success event.
        if (button != null) {
            String modelName = button.getModel();
            button.setFirmwareVer(profile.getFirmwareVersion());
            if (profile.getShineProfile() != null) {
                modelName = profile.getShineProfile().getModelNumber();
                if (!TextUtils.isEmpty(modelName))
                    button.setModel(modelName);
            }
            ds.update(button);
            Log.d(TAG, "onUpdateFirmwareSuccess, update to local db version" + button.getFirmwareVer() + ", model=" + modelName);
            try { Thread.sleep(500);
            } catch (InterruptedException e) { e.printStackTrace(); }
        }
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.UPDATE_FIRMWARE, true));
    }

    @DebugLog
    @Override
    public void setConfigParamSuccess(String serial) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_CONFIG_PARAM, true));
    }

    @DebugLog
    @Override
    public void getConfigParamSuccess(String serial, ShineConfiguration shineConfiguration) {
        // The reported battery level is saved on the stored button before the event is broadcast,
        // so listeners reading the database see the new value.
        Log.d(TAG, "getConfigParamSuccess " + serial + " mBatteryLevel " + shineConfiguration.mBatteryLevel);
        ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
        Button button = ds.getButtonBySerial(serial);
        if (button != null) {
            button.setBattLastVal(shineConfiguration.mBatteryLevel);
            ds.update(button);
        }
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.GET_CONFIG_PARAM, true));
    }

    @DebugLog
    @Override
    public void setConfigParamFailed(String serial) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_CONFIG_PARAM, false));
    }

    @DebugLog
    @Override
    public void getConfigParamFailed(String serial, ShineConfiguration shineConfiguration) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.GET_CONFIG_PARAM, false));
    }

    @DebugLog
    @Override
    public void onSuccess(final Command action, final String serial) {
        // Clears the pending key for this action and serial, so hasPendingRequest reports false
        // from here on.
        pendingTasks.remove(buildPendingKey(action.name(), serial));
        Bundle params = new Bundle();

        SyncTask syncTask = SyncTask.DONE;
        SyncProfile profile = buttonDeviceList.get(serial);
        // Without a profile only UNLINK does work: it removes the button through ButtonUtil,
        // unlinks the pedometer record on the server when the button has a server id, and sends
        // UNLINK; the events below go out for any action.
        if (profile == null) {
            if (action == Command.UNLINK) {
                params.putString("serial_number", serial);
                syncTask = SyncTask.REMOVE_BOND;
                ButtonUtil.getInstance(ButtonService.this).removeButton(ButtonService.this, serial);

                ButtonsDataSource ds = new ButtonsDataSource(this);
                Button btn = ds.getButtonBySerial(serial);
                if (btn != null && btn.getServerId() != null && !btn.getServerId().isEmpty()) {
                    Log.d(TAG, "Unlink pedometer device");
                    Bundle params1 = new Bundle();
                    params1.putString("serverId", btn.getServerId());
                    ButtonUtil.getInstance(ButtonService.this)
                            .sendCommand(Command.PEDOMETERS_UNLINK, params1);
                }
                ButtonUtil.getInstance(ButtonService.this).sendCommand(action, params);
            }
        } else {
            // clearMapping, set by initButtonWithMode, is reset now that the action has finished.
            profile.setClearMapping(false);
            switch (action) {
                case LINK:
                case EDIT: {
                    // Collects mode, battery, firmware, clock state, model and a location no older
                    // than 8 minutes for the server; getLocation may return null, which is stored
                    // as is.
                    params.putString("serial_number", serial);
                    params.putInt("link_status", LinkStatus.LINKED.ordinal());
                    params.putInt("mode", profile.getMode());
                    params.putShort("battery", profile.getBatteryLevel());
                    params.putString("firmware_version", profile.getFirmwareVersion());
                    Location location = getLocation();
                    params.putParcelable("last_location", location);
                    params.putInt("clock_state", profile.getClockState());
                    if (profile.getShineProfile() != null) {
                        params.putString("device_model", profile.getShineProfile().getModelNumber());
                    }

                    // In third-party app mode with an app id, extra_infos carries the id as a
                    // string, for example app id 12 gives {"app_id":"12"}, and the satellite's
                    // saved status becomes unsubscribed.
                    if (profile.getMode() == ButtonType.ThirdPartyApp.getValue() && profile.getAppId() != 0) {

                        JSONObject object = new JSONObject();
                        try {
                            object.put("app_id", profile.getAppId() + "");
                            satelliteManager.mDeviceDbHelper.setSavedStatus(serial, EvlariaButtonState.STATE_UNSUBSCRIBED);
                        } catch (JSONException e) {
                        }
                        params.putString("extra_infos", object.toString());

                    }

                    // A later put replaces the earlier value for the key, so the version reported
                    // by the model wins over the profile's own when a shine profile exists.
                    if (profile.getShineProfile() != null) {
                        params.putString("firmware_version", profile.getShineProfile().getFirmwareVersion());
                    }

                    // Only LINK is sent to the server here, with activity tracking on exactly when
                    // the mode is ACTIVITY; EDIT only resets the action below.
                    if (action == Command.LINK) {
                        LogUtil.getInstance(ButtonService.this).log(logKeys.get(serial), "Calling server to link button " + serial);
                        if (profile.getMode() == ButtonType.ACTIVITY.getValue()) {
                            params.putBoolean("is_activity_tracker_enabled", true);
                        } else {
                            params.putBoolean("is_activity_tracker_enabled", false);
                        }
                        ButtonUtil.getInstance(ButtonService.this)
                                .sendCommand(action, params);
                    }

                    profile.setAction(Command.UNKNOWN);
                    break;

                }

                case UNLINK: {
                    params.putString("serial_number", serial);
                    syncTask = SyncTask.REMOVE_BOND;
                    ButtonUtil.getInstance(ButtonService.this).removeButton(ButtonService.this, serial);
                    ButtonsDataSource ds = new ButtonsDataSource(this);
                    Button btn = ds.getButtonBySerial(serial);
                    if (btn != null && btn.getServerId() != null && !btn.getServerId().isEmpty()) {
                        Log.d(TAG, "Unlink pedometer device");
                        Bundle params1 = new Bundle();
                        params1.putString("serverId", btn.getServerId());
                        ButtonUtil.getInstance(ButtonService.this)
                                .sendCommand(Command.PEDOMETERS_UNLINK, params1);
                    }
                    ButtonUtil.getInstance(ButtonService.this).sendCommand(action, params);
                    break;
                }

                // A non-null mapping list is reported to the app as a successful subscribe, a null
                // list as a successful unsubscribe.
                case MAPPINGS: {
                    if (profile.getMappingList() != null) {
                        satelliteManager.onSubscribe(profile.getAppId(), serial, true);
                    } else {
                        satelliteManager.onUnsubscribe(profile.getAppId(), serial, true);
                    }
                    break;

                }

                // UNKNOWN reports subscription state only in third-party app mode with an app id.
                case UNKNOWN: {
                    int appId = profile.getAppId();
                    if (profile.getMode() == ButtonType.ThirdPartyApp.getValue() && appId != 0) {

                        if (profile.getMappingList() != null) {
                            satelliteManager.onSubscribe(appId, serial, true);
                        } else {
                            satelliteManager.onUnsubscribe(appId, serial, true);
                        }
                    }
                    break;
                }
                default: {

                }

            }

        }

        // Only flows other than UNLINK re-broadcast connection state; every flow then leaves
        // otaQueue and sends a success event carrying the action.
        if (syncTask == SyncTask.DONE) {
            broadcastConnected(serial);
        }
        otaQueue.remove(serial);

        broadcastButtonEvent(new ButtonEvent(serial, syncTask, action, true));

    }

    @DebugLog
    @Override
    public void onFail(final Command action, final String serial, SyncTask currentTask) {

        // currentTask may be null; it is used only for the log line and to pick the LINK result
        // code.
        if (currentTask != null) {
            Log.d(TAG, "Inside: onFail" + ", action: " + action.name() + ", serial: " + (serial == null ? "" : serial) + ", currentTask: " + currentTask.name());
        }

        // Failures for serials with no profile produce no event and no cleanup.
        SyncProfile profile = buttonDeviceList.get(serial);
        if (profile != null) {
            Log.d(TAG, "Inside: onFail" + ", syncProfile != null");
            profile.setClearMapping(false);
            pendingTasks.remove(buildPendingKey(action.name(), serial));
            switch (action) {
                // A failed LINK forgets the serial and closes its log with result 6, or 1 when the
                // failure came during SCAN, then reports the pairing as failed.
                case LINK: {
                    stringSet.remove(serial);
                    buttonDeviceList.remove(serial);
                    notConnected.remove(serial);
                    int result = 6;
                    if (currentTask == SyncTask.SCAN) {
                        result = 1;
                    }

                    String key = logKeys.get(serial);
                    LogUtil.getInstance(ButtonService.this).log(key, "Pair result: " + "FAILED");
                    LogUtil.getInstance(ButtonService.this).setResultCode(key, result);
                    LogUtil.getInstance(ButtonService.this).endLog(key);
                    LogUtil.getInstance(ButtonService.this).uploadLog(key);
                    satelliteManager.onPair(profile.getAppId(), serial, false, null);
                    break;
                }
                // EDIT and SET_BOLT_PARAMS reset the action and broadcast error 602 without GATT
                // state 2, else 600; EDIT also records result 4, logs the link state, reports a
                // failed pairing and closes its log.
                case EDIT:
                case SET_BOLT_PARAMS: {

                    String key = logKeys.get(serial);
                    if (action == Command.EDIT)
                        LogUtil.getInstance(ButtonService.this).setResultCode(key, 4);
                    profile.setAction(Command.UNKNOWN);
                    if (profile.getGattState() != 2) {
                        if (action == Command.EDIT)
                            LogUtil.getInstance(ButtonService.this).log(key, "Button is not connected");
                        broadcastError(action, 602);
                    } else {
                        broadcastError(action, 600);
                    }
                    if (action == Command.EDIT) {
                        satelliteManager.onPair(profile.getAppId(), serial, false, null);

                    }
                    if (action == Command.EDIT) {
                        LogUtil.getInstance(ButtonService.this).endLog(key);
                        LogUtil.getInstance(ButtonService.this).uploadLog(key);
                    }
                    break;
                }

                case MAPPINGS: {
                    Log.e(TAG, "broadcast to UI");

                    if (profile.getMappingList() != null) {
                        satelliteManager.onSubscribe(profile.getAppId(), serial, false);
                    } else {
                        satelliteManager.onUnsubscribe(profile.getAppId(), serial, false);
                    }
                    break;
                }
                default: {
                    int appId = profile.getAppId();
                    if (profile.getMode() == ButtonType.ThirdPartyApp.getValue() && appId != 0) {
                        if (profile.getMappingList() != null) {
                            satelliteManager.onSubscribe(appId, serial, false);
                        } else {
                            satelliteManager.onUnsubscribe(appId, serial, false);
                        }
                    }
                    break;

                }
            }
            // Every failure with a profile drops the serial from both OTA queues and moves the
            // forced-OTA chain on.
            otaQueue.remove(serial);
            forceOtaQueue.remove(serial);
            doForceOta();

            broadcastButtonEvent(new ButtonEvent(serial, SyncTask.DONE, action, false));
        }

    }

    @DebugLog
    @Override
    public void onInterrupt(String serial) {

    }

    @DebugLog
    @Override
    public void onRetry(String serial, SyncTask syncTask, int numberRetried) {

    }

    @DebugLog
    @Override
    public void onGettingFlashButtonModeSucceeded(String serial, int mode) {

        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.GET_MODE, true));
    }

    @DebugLog
    @Override
    public void onGettingFlashButtonModeFailed(String serial) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.GET_MODE, false));
    }

    @DebugLog
    @Override
    public void onSettingFlashButtonModeSucceeded(String serial) {

        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_MODE, true));
    }

    @DebugLog
    @Override
    public void onSettingFlashButtonModeFailed(String serial) {
        broadcastButtonEvent(new ButtonEvent(serial, SyncTask.SET_MODE, false));
        // Records result 4 on the serial's log without ending or uploading it.
        LogUtil.getInstance(ButtonService.this).setResultCode(logKeys.get(serial), 4);
    }

    /**
     * True only when GATT lacks state 2 while HID has it. Example: gatt 0 and hid 2 give true;
     * gatt 2 and hid 2 give false.
     */
    private boolean reconnectRequired(int gattState, int hidState) {
        if(gattState != 2) {
            if(hidState == 2)
                return true;
        }
        return false;
    }

    @DebugLog
    @Override
    public void onHidConnectionStateChanged(String serial, int state) {
        SyncProfile syncProfile = buttonDeviceList.get(serial);
        Log.d(TAG, "onHidConnectionStateChanged - syncProfile=" + syncProfile + ", gatt=" + (syncProfile != null ? syncProfile.getGattState() : "-1"));
        ButtonsDataSource dataSource = new ButtonsDataSource(ButtonService.this);
        Button button = dataSource.getButtonBySerial(serial);
        Log.d(TAG, "onHidConnectionStateChanged - hidState=" + state);
        // HID state 2 ends the serial's separation alert; the last alert cleared stops the rescan.
        if (state == 2) {
            Log.d(TAG, "onHidConnectionStateChanged - separationSet.size=" + separationSet.size());
            if(separationSet.contains(serial)) {
                SoundManager.getInstance(ButtonService.this).stopPlayRingtone();
                separationSet.remove(serial);
                Log.d(TAG, "onHidConnectionStateChanged - separationSet.size=" + separationSet.size());
                if (separationSet.size() <= 0) {
                    isSeparation = false;
                    stopScan();
                }
            }
            else {
                Log.d(TAG, "separationSet not contains " + serial);
            }
        } else {
            // HID state 0 with GATT also 0 on an alert-enabled button starts one alert per serial:
            // it joins separationSet, a rescan starts, and after 10000 ms the notification is
            // issued if isSeparation is still set then.
            if (state == 0 && !TextUtils.isEmpty(serial) && buttonDeviceList != null) {
                SyncProfile profileSeparation  = buttonDeviceList.get(serial);
                if (button != null && button.isEnableSeparationAlert() && profileSeparation != null) {
                    if (buttonDeviceList.get(serial).getGattState() == 0) {
                        Log.e(TAG, "onHidDisconnected - separation play " + button.getRingToneName());
                        boolean isSeparationNotified = separationSet.contains(serial);
                        if (!isSeparationNotified) {
                            separationSet.add(serial);
                            Log.d(TAG, "onHidConnectionStateChanged - separationSet.size=" + separationSet.size());
                            isSeparation = true;

                                startScan();
                                new Handler(getMainLooper()).postDelayed( new Runnable() {
                                    public void run() {
                                        if(button != null && isSeparation)
                                            issueNotification(button, serial);
                                        if (separationSet.size() <= 0) {
                                            isSeparation = false;
                                            stopScan();
                                        }
                                    }
                                }, TIME_OUT_RESCAN_SEPARATION);
                        }
                    }
                }
            }
        }
         // The new HID state is stored on the profile. HID up with GATT down queues the serial
         // after 1000 ms; both down removes it from the queue and marks it for a location upload.
         if(syncProfile != null && button != null) {
            syncProfile.setHidState(state);
             if (reconnectRequired(syncProfile.getGattState(), state)) {
                 Handler h = new Handler(getMainLooper());
                 h.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         enqueue(serial);
                     }
                 }, 1000L);
             }
             if(syncProfile.getGattState() == 0 && state == 0) {
                 connectQueue.remove(serial);
                 forceGetLocation(serial);
             }
         }
        else if(button != null) {
             // Without a profile, a stored button whose HID comes up is queued after 1000 ms;
             // connect then builds its profile.
             if(state == 2) {
                 Handler h = new Handler(getMainLooper());
                 h.postDelayed(new Runnable() {
                     @Override
                     public void run() {
                         enqueue(serial);
                     }
                 }, 1000L);
             }
        }

        // Any state change of a stored button updates its last connect time in seconds before the
        // state is broadcast.
        if(button != null) {
            dataSource.updateLastTimeConnected(button, new Date().getTime() / 1000);
        }
        broadcastConnected(serial);
        forceGetLocation(serial);
    }

    @DebugLog
    @Override
    public void onHidConnectionStateChangedMac(String address, int state) {

        // Looks up the serial saved under this MAC address on connect or scan, then handles the
        // change as a serial-based one.
        String serial = ButtonUtil.getInstance(this).getString(this, address);
        onHidConnectionStateChanged(serial, state);
    }

    @DebugLog
    @Override
    public void onGattDisconnected(String serial) {
        // Marks a location upload first; then, with Bluetooth on and HID at 0, starts the same
        // one-per-serial separation alert and delayed notification as the HID handler.
        forceGetLocation(serial);
        if (!BluetoothUtils.isBluetoothEnable()) {
            return;
        }
        ButtonsDataSource dataSource = new ButtonsDataSource(ButtonService.this);
        final Button button = dataSource.getButtonBySerial(serial);
        if (button != null && button.isEnableSeparationAlert()) {
            SyncProfile gattProfile = buttonDeviceList.get(serial);
            if (gattProfile != null && gattProfile.getHidState() == 0) {
                Log.e("onGattDisconnected", "separation play " + button.getRingToneName());
                boolean isSeparationNotified = separationSet.contains(serial);
                if (!isSeparationNotified) {
                    separationSet.add(serial);
                    Log.d(TAG, "onHidConnectionStateChanged - separationSet.size=" + separationSet.size());
                    isSeparation = true;

                    startScan();
                    new Handler(getMainLooper()).postDelayed( new Runnable() {
                        public void run() {
                            if(button != null && isSeparation)
                                issueNotification(button, serial);
                            if (separationSet.size() <= 0) {
                                isSeparation = false;
                                stopScan();
                            }
                        }
                    }, TIME_OUT_RESCAN_SEPARATION);
                }
            }
        }
    }

    @DebugLog
    @Override
    public void onStartStreamingSuccess(String serial) {
        // Reports the streaming start to the app only in third-party app mode with an app id; a
        // null mapping list is reported as an unsubscribe.
        SyncProfile profile = buttonDeviceList.get(serial);
        if(profile != null) {
            int appId = profile.getAppId();
            if (profile.getMode() == ButtonType.ThirdPartyApp.getValue() && appId != 0) {
                if (profile.getMappingList() != null) {
                    satelliteManager.onSubscribe(appId, serial, true);
                } else {
                    satelliteManager.onUnsubscribe(appId, serial, true);
                }
            }
        }
    }

    @DebugLog
    @Override
    public void onStartStreamingFail(String serial) {
        SyncProfile profile = buttonDeviceList.get(serial);
        if(profile != null) {
            int appId = profile.getAppId();
            if (profile.getMode() == ButtonType.ThirdPartyApp.getValue() && appId != 0) {
                if (profile.getMappingList() != null) {
                    satelliteManager.onSubscribe(appId, serial, false);
                } else {
                    satelliteManager.onUnsubscribe(appId, serial, false);
                }
            }
        }
    }

    @Override
    public void onChangeWristFlickSuccess(String serial, boolean isEnable) {
        // Saves the new wrist-flick flag and sends the button's updated extra info to the server;
        // no event is broadcast on success.
        ButtonsDataSource dataSource = new ButtonsDataSource(this);
        Button button = dataSource.getButtonBySerial(serial);
        if(button != null) {
            button.setEnableWristFlick(isEnable);
            dataSource.update(button);
            Bundle params = new Bundle();
            params.putString("serial_number", serial);
            params.putString("extra_infos", button.getExtraInfos().toString());
            ButtonUtil.getInstance(this)
                    .sendCommand(Command.UPDATE_EXTRAINFO, params);
        }
    }

    @Override
    public void onChangedWristFlickFailed(String serial, boolean isEnable) {
        // Built by hand rather than through broadcastButtonEvent, so it carries no
        // connection-state extras.
        SyncTask syncTask = isEnable ? SyncTask.ENABLE_WRIST_FLICK : SyncTask.DISABLE_WRIST_FLICK;
        ButtonEvent btnEvt = new ButtonEvent(serial, syncTask, false);
        Parcelable wrappedButtonEvent = Parcels.wrap(btnEvt);
        Intent intent = new Intent();
        intent.putExtra("event", wrappedButtonEvent);
        intent.setAction("com.evlaria.link.event");
        this.sendBroadcast(intent);
    }

    @Override
    public void onReadWristFlickState(String serial, boolean isEnable) {
        ButtonEvent btnEvt = new ButtonEvent(serial, SyncTask.GET_WRIST_FLICK_STATE, true);
        Parcelable wrappedButtonEvent = Parcels.wrap(btnEvt);
        Intent intent = new Intent();
        intent.putExtra("event", wrappedButtonEvent);
        intent.setAction("com.evlaria.link.event");
        intent.putExtra("wrist_flick", isEnable);

        this.sendBroadcast(intent);
    }

    @DebugLog
    @Override
    public void onReadRssiSucceeded(String serial, int rssi) {
        // The RSSI value travels as its own extra beside the wrapped event.
        ButtonEvent btnEvt = new ButtonEvent(serial, SyncTask.READ_RSSI, true);
        Parcelable wrappedButtonEvent = Parcels.wrap(btnEvt);
        Intent intent = new Intent();
        intent.putExtra("event", wrappedButtonEvent);
        intent.setAction("com.evlaria.link.event");
        intent.putExtra("rssi", rssi);
        this.sendBroadcast(intent);
    }

    @DebugLog
    @Override
    public void onStreamingButtonEvent(int action, String serial) {

        //Support 3rd party app
        satelliteManager.handleStreamingButtonEvent(action, serial);
    }


    @DebugLog
    public int getLinkStatusOfSerial(String serial) {

        // Gives -1 for an unknown serial; 0 when only a profile exists, when the stored button is
        // still LINKING, or when its profile is UPDATING; otherwise 1. Example: stored, not
        // linking, not updating gives 1.
        int result = -1;
        ButtonsDataSource ds = new ButtonsDataSource(this);
        Button button = ds.getButtonBySerial(serial);
        if (button == null) {
            if (buttonDeviceList.containsKey(serial)) {
                result = 0;
            }
        } else {
            if (button.getPushState() == PushState.LINKING) {
                result = 0;
                return result;
            }

            SyncProfile profile = buttonDeviceList.get(serial);
            if (profile != null) {
                if (profile.getOtaState() == OtaState.UPDATING) {
                    result = 0;
                    return result;
                }
            }

            result = 1;

        }

        return result;

    }

    private void setBoltParameters(String serial, int color, byte[] tempKey) {

        // Records a pending SET_BOLT_PARAMS key before starting, so callers can poll or cancel it;
        // a serial without a profile is ignored. The color is narrowed to short.
        SyncProfile profile = buttonDeviceList.get(serial);
        if (profile != null) {
            pendingTasks.add(buildPendingKey(Command.SET_BOLT_PARAMS.name(), serial));
            profile.setBoltParameters((short) color, tempKey);
        }
    }

    private boolean hasPendingRequest(String action, String serial) {
        return pendingTasks.contains(buildPendingKey(action, serial));
    }

    /**
     * Cancels the profile's work only when a pending key exists for this action and serial,
     * removing the key first.
     */
    private void cancel(String key, String action) {

        if (pendingTasks.contains(buildPendingKey(action, key))) {
            pendingTasks.remove(buildPendingKey(action, key));
            SyncProfile profile = buttonDeviceList.get(key);
            if (profile != null) {
                profile.cancel();
            }
        }

    }

    /**
     * Example: action LINK and serial F1 give LINK_F1.
     */
    private String buildPendingKey(String action, String serial) {
        return action + "_" + serial;
    }

    /**
     * Also stores the result in the firmwareVersion field.
     */
    private String getLatestFirmwareVersion(String deviceModel) {
        FirmwaresDataSource ds = new FirmwaresDataSource(ButtonService.this);
        Firmware firmware = ds.getFirmwareByModel(deviceModel);
        if (firmware != null) {
            firmwareVersion = firmware.getVersionNum();
        } else {
            firmwareVersion = FIRMWARE_VERSION;
        }
        return firmwareVersion;
    }

    ////// START SUPPORT 3RD PARTY APP

    @DebugLog
    public void subscribe(String serial) {

        // Reloads the button gallery; when the stored button's app id has an entry, the profile
        // switches to START_STREAMING and gets one service-command mapping with action 0 per
        // described gesture, otherwise a failed subscribe is reported.
        ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
        Button button = ds.getButtonBySerial(serial);
        SyncProfile syncProfile = buttonDeviceList.get(serial);
        ButtonGalleryManager.getInstance(this).load(ButtonService.this);
        ButtonGallery btnGallery = ButtonGalleryManager.getInstance(this).getButtonGalleryByAppId(button.getAppId());
        if (btnGallery != null) {

            syncProfile.setAction(Command.START_STREAMING);

            Set<Mapping> mSetMapping = new HashSet<Mapping>();
            for (Gesture gesture : btnGallery.getGestureDescMap().keySet()) {

                Mapping mapping = new Mapping();
                mapping.setGesture(gesture);
                mapping.setAction(0);
                mapping.setIsServiceCommand(true);
                mSetMapping.add(mapping);
            }

            syncProfile.setMappingList(mSetMapping);
        } else {
            Log.e(TAG, button.getAppId() + "_btnGallery null");
            satelliteManager.onSubscribe(syncProfile.getAppId(), serial, false);
        }

    }

    @DebugLog
    public void unsubscribe(String serial) {

        // Sets STOP_STREAMING and clears the profile's mappings; a serial without a profile is
        // only logged.
        SyncProfile syncProfile = buttonDeviceList.get(serial);

        if (syncProfile == null) {
            Log.e(TAG, "SyncProfile for " + serial + " is null");
        } else {

            syncProfile.setAction(Command.STOP_STREAMING);

            syncProfile.clearMapping();

            Log.d(TAG, "Stop streaming from unsubcribe 3rd party button service");

        }

    }

    @DebugLog
    public void unpair(String serial) {

        // Removes app_id from the stored extra info, or starts an empty object, saves it, stops
        // streaming, and asks the server to switch the button to CUSTOM mode with that extra info.
        ButtonsDataSource ds = new ButtonsDataSource(this);
        Button button = ds.getButtonBySerial(serial);

        JSONObject extraInfos = button.getExtraInfos();

        if (extraInfos == null) {
            extraInfos = new JSONObject();
        } else {
            try {
                extraInfos.remove("app_id");
            } catch (Exception e) {
            }
        }

        button.setExtraInfos(extraInfos.toString());
        ds.update(button);

        SyncProfile syncProfile = buttonDeviceList.get(serial);
        Log.d(TAG, "Stop streaming from unpair button service");
        syncProfile.stopStreaming();

        Bundle params = new Bundle();
        params.putString("serial_number", serial);
        params.putInt("mode", ButtonType.CUSTOM.getValue());
        params.putString("extra_infos", extraInfos.toString());

        ButtonUtil.getInstance(this)
                .sendCommand(Command.EDIT, params);


    }

    @DebugLog
    public void verify3rdApp(final int appId, final String appSecret) {

        // support 3rd party app
        Bundle params = new Bundle();
        params.putInt("app_id", appId);
        params.putString("app_secret", appSecret);

        // The VERIFY reply is passed to the satellite manager with its code and access token; if
        // the cast or reading throws, the code goes with no token. Replies for other commands are
        // ignored.
        ButtonUtil.getInstance(this)
                .sendCommand(Command.VERIFY, params, new ButtonUtil.Callback() {
                    @Override
                    public void onReceiveResponse(ButtonApiResponse response) {
                        Log.i(TAG, "Response received");
                        if (response != null) {
                            Command action = response.getCommand();

                            if (action == Command.VERIFY) {
                                try {
                                    Log.i(TAG, "" + response);
                                    VerifyButtonGalleryResponse res = (VerifyButtonGalleryResponse) response;
                                    Log.i(TAG, String.format("Code: %d, Msg: %s", res.getCode(), res.getMsg()));

                                    satelliteManager.onVerify(appId, res.getCode(), res.getAccessToken());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    satelliteManager.onVerify(appId, response.getCode(), null);
                                }
                            }
                        }
                    }
                });


    }


    ////// END SUPPORT 3RD PARTY APP

    /* Get and set location */
    @DebugLog
    public Location getLocation() {
        // Clears lastLocation once it is older than 480 * 1000 = 480000 ms or its accuracy radius
        // exceeds 1500 m. Example: a reading 9 minutes old returns null and is dropped.
        if (lastLocation != null &&
                (lastLocation.getTime() < (new Date().getTime() - (480 * 1000)) || lastLocation.getAccuracy() > 1500.0F)) {
            // CAN NOT GET LOCATION IN 8 MINUTES
            lastLocation = null;
        }
        return lastLocation;
    }

    /**
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    @DebugLog
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than TWO_MINUTES since the current location,
            // use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than TWO_MINUTES older, it must be
                // worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // Example: current best at 30 m, new reading at 50 m one minute later gives delta
                // 20, newer but less accurate, so it is accepted only from the same provider; a
                // delta over 200 rejects it.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    isBetter = true;
                } else {
                    isBetter = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
                }
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Requires both the fine and the coarse location grant; if either is missing, no location
     * updates are requested.
     */
    private boolean isAccessLocationPermissionGranted() {

        int hasFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoastLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        return hasCoastLocationPermission == PackageManager.PERMISSION_GRANTED && hasFineLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    public Location getLastKnowLocation() {
        return lastKnowLocation;
    }

    public void setIsShareLocation(boolean isShareLocation) {
        this.isShareLocation = isShareLocation;
    }

    @DebugLog
    public void sendRequestGetLocation() {
        Log.d(TAG, "sendRequestGetLocation");
        // Posted to the main looper so the updates use it. Requests network then GPS updates with
        // no time or distance limit, so lastKnowLocation ends as GPS's cached reading when GPS is
        // available.
        Handler h = new Handler(ButtonService.this.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                        && isAccessLocationPermissionGranted()) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    if (locationManager != null) {
                        lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                        && isAccessLocationPermissionGranted()) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    if (locationManager != null) {
                        lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        });
    }

    @DebugLog
    public void removeAndResendRequestGetLocation() {
        Log.d(TAG, "removeAndResendRequestGetLocation");
        if (locationManager != null) {
            // Stops updates now and re-requests after five minutes; new Handler() binds to the
            // calling thread's looper, the main thread when called from the listener.
            locationManager.removeUpdates(locationListener);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    Log.d(TAG, "removeAndResendRequestGetLocation" + " - " + "sendRequest back");
                    sendRequestGetLocation();
                }
            }, FIVE_MINUTES);
        }
    }

    /**
     * Requests updates as sendRequestGetLocation does, then replaces any pending timer with one
     * that runs once after 1 * 60 * 1000 = 60000 ms.
     */
    public void startGetLocation() {
        lastStartGetLocation = new Date().getTime();
        Handler h = new Handler(ButtonService.this.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                        && isAccessLocationPermissionGranted()) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    if (locationManager != null) {
                        lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                        && isAccessLocationPermissionGranted()) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    if (locationManager != null) {
                        lastKnowLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
            }
        });

        if (getLocationTimer != null) {
            getLocationTimer.cancel();
        }
        TimerTask checkLastKnowLocation = new TimerTask() {
            @DebugLog
            @Override
            public void run() {
                // Uploads the current location only if its accuracy is under 500 m, for each
                // non-linking button that is forced or has GATT or HID state 2, removing each from
                // the forced set once sent.
                Location location = getLocation();
                if (location != null && location.getAccuracy() < 500) {
                    ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
                    List<Button> buttonList = ds.getAllButtons();
                    for (Button button : buttonList) {

                        if(button.getPushState() != PushState.LINKING) {
                            SyncProfile syncProfile = buttonDeviceList.get(button.getSerialNum());
                            if (!forceGetLocationQueue.contains(button.getSerialNum()) && (syncProfile == null ||
                                    (syncProfile.getGattState() != 2 && syncProfile.getHidState() != 2))) {
                                continue;
                            }
                            Log.d(TAG, "update location to SV " + button.getSerialNum());
                            Bundle params = new Bundle();
                            params.putString("serial_number", button.getSerialNum());
                            params.putParcelable("last_location", location);
                            params.putLong("last_time_connected", new Date().getTime() / 1000);
                            ButtonUtil.getInstance(ButtonService.this)
                                    .sendCommand(Command.UPDATE_LOCATION, params);
                            forceGetLocationQueue.remove(button.getSerialNum());
                        }

                    }
                } else {
                    Log.e(TAG, "not found location " + location);
                }
                // Updates stop after this check unless a separation alert is active.
                if(!isSeparation)
                    locationManager.removeUpdates(locationListener);
            }
        };
        getLocationTimer = new Timer();
        getLocationTimer.schedule(checkLastKnowLocation, 1 * 60 * 1000);
    }

    /**
     * The serial is uploaded by the next timer run even if it is disconnected by then.
     */
    private void forceGetLocation(String serial) {
        forceGetLocationQueue.add(serial);
        startGetLocation();
    }

    private void issueNotification(Button button, String serial) {

        // With Bluetooth off, the alert is dropped and isSeparation cleared, so neither sound nor
        // notification follows.
        if (!BluetoothUtils.isBluetoothEnable()) {
            isSeparation = false;
            return;
        }

        // Stops any ringtone playing, then starts the button's chosen one.
        Ringtone ringtone = new Ringtone(button.getRingToneName(), "mp3", 0, serial);
        SoundManager.getInstance(this).stopPlayRingtone();

        // Play sound
        SoundManager.getInstance(this).playRingtone(ringtone, 1000);

        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String msg = getStringValueFromAttachName(button.getAttachedName());
        // The new id is appended to both actions, so the two PendingIntents differ from those of
        // earlier notifications even though all use request code 0.
        notificationId += 1;

        Intent disableAlertIntent = new Intent(this, ButtonService.class);
        disableAlertIntent.putExtra("serial_number", serial);
        disableAlertIntent.setAction("com.evlaria.link.constants.ACTION_NOTIFICATION_DISMISS_ALERT" + "__" + notificationId);
        disableAlertIntent.putExtra("notification_id", notificationId);
        // Dismissing, swiping away or pressing dismiss sends this intent to onStartCommand.
        PendingIntent piDismiss = PendingIntent.getService(this, 0, disableAlertIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent disableIntent = new Intent(this, ButtonService.class);
        disableIntent.putExtra("serial_number", serial);
        disableIntent.setAction("com.evlaria.link.constants.ACTION_NOTIFICATION_DISABLE_ALERT"  + "__" + notificationId);
        disableIntent.putExtra("notification_id", notificationId);

        PendingIntent piDisable = PendingIntent.getService(this, 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_system_notification_evlaria)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.your_s_is_disconnected, msg))
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setDeleteIntent(piDismiss)
                .addAction(R.drawable.ic_separation_alert_disable_alert,
                        getString(R.string.disable_alert), piDisable)
                .addAction(R.drawable.ic_separation_alert_dismiss,
                        getString(R.string.dismiss), piDismiss);
        // Tapping the notification opens the button list in a new, cleared task.
        Intent resultIntent = new Intent(this, ListButtonActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d(TAG, "create notification with id " + notificationId);
        mNotificationManager.notify(notificationId, builder.build());
    }

    /**
     * Maps a fixed set of attachment names to localized strings; null or any other name gives an
     * empty string.
     */
    private String getStringValueFromAttachName(String attach_name) {
        String string_value = "";
        if (attach_name != null) {
            if (attach_name.equals("key")) {
                string_value = getResources().getString(R.string.key);
            } else if (attach_name.equals("keys")) {
                string_value = getResources().getString(R.string.keys);
            } else if (attach_name.equals("car_key")) {
                string_value = getResources().getString(R.string.car_key);
            } else if (attach_name.equals("carabiner")) {
                string_value = getResources().getString(R.string.carabiner);
            } else if (attach_name.equals("wallet")) {
                string_value = getResources().getString(R.string.wallet);
            } else if (attach_name.equals("long_wallet")) {
                string_value = getResources().getString(R.string.long_wallet);
            } else if (attach_name.equals("purse")) {
                string_value = getResources().getString(R.string.purse);
            } else if (attach_name.equals("briefcase")) {
                string_value = getResources().getString(R.string.briefcase);
            } else if (attach_name.equals("backpack")) {
                string_value = getResources().getString(R.string.backpack);
            } else if (attach_name.equals("favorite")) {
                string_value = getResources().getString(R.string.favorite);
            }
        }
        return string_value;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification actions are matched by prefix because each carries a __ and id suffix.
        // Disable turns off the button's separation alert and sends its updated extra info to the
        // server.
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, "onStartCommand - intent.getAction=" + intent.getAction());
            if (intent.getAction().startsWith("com.evlaria.link.constants.ACTION_NOTIFICATION_DISABLE_ALERT")) {
                Log.d(TAG, "onStartCommand - ACTION_NOTIFICATION_DISABLE_ALERT " + intent.getExtras());
                ButtonsDataSource ds = new ButtonsDataSource(this);
                String serial = intent.getStringExtra("serial_number");
                Button button = ds.getButtonBySerial(serial);
                if (button != null) {
                    button.setEnableSeparationAlert(false);
                    ds.update(button);
                    Bundle params = new Bundle();
                    params.putString("serial_number", serial);
                    params.putString("extra_infos", button.getExtraInfos().toString());
                    ButtonUtil.getInstance(this)
                            .sendCommand(Command.UPDATE_EXTRAINFO, params);
                } else {
                    Log.e(TAG, "onStartCommand - button not found");
                }
            } else if (intent.getAction().startsWith("com.evlaria.link.constants.ACTION_NOTIFICATION_DISMISS_ALERT")) {
                Log.d(TAG, "onStartCommand - ACTION_NOTIFICATION_DISMISS_ALERT " + intent.getStringExtra("serial_number"));
            }
            // For any start intent with an action, the ringtone stops, all pending separation
            // alerts are cleared, and the notification whose id came in the intent is cancelled.
            SoundManager.getInstance(this).stopPlayRingtone();
            isSeparation = false;
            separationSet.clear();
            int id = intent.getIntExtra("notification_id", 0);
            Log.d(TAG, "dismiss notification with id " + notificationId);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final BroadcastReceiver actionDbEventReceiver = new BroadcastReceiver() {
        @DebugLog
        @Override
        public void onReceive(Context context, Intent intent) {
            // UNLINK reports an unpair to third-party apps with app id 0.
            Command command = (Command)intent.getSerializableExtra("command");
            switch(command) {
                case UNLINK: {
                    String serial = intent.getStringExtra("serial_number");
                    satelliteManager.onUnpair(0, serial, true);

                    break;
                }
                case LINK:
                case EDIT: {
                    String serial = intent.getStringExtra("serial_number");
                    boolean isModeChanged = intent.getBooleanExtra("is_mode_changed", false);
                    ButtonsDataSource ds = new ButtonsDataSource(ButtonService.this);
                    Button button = ds.getButtonBySerial(serial);
                    // In third-party app mode, pairing is reported with the gallery's mappings
                    // only when the mode changed and the app has a gallery entry, otherwise as
                    // failed; an EDIT that changed to another mode reports an unpair.
                    if(button != null) {
                        if (button.getMode() == ButtonType.ThirdPartyApp) {
                            ButtonGalleryManager.getInstance(ButtonService.this).load(ButtonService.this);
                            ButtonGallery btnGallery = ButtonGalleryManager.getInstance(ButtonService.this).getButtonGalleryByAppId(button.getAppId());
                            if (btnGallery != null && isModeChanged)
                                satelliteManager.onPair(button.getAppId(), serial, true, btnGallery.getMappingsString());
                            else {
                                Log.e(TAG, button.getAppId() + "_btnGallery null");
                                satelliteManager.onPair(button.getAppId(), serial, false, null);
                            }
                        } else if (command == Command.EDIT && isModeChanged) {
                            satelliteManager.onUnpair(0, serial, true);
                        }
                        SyncProfile profile = buttonDeviceList.get(serial);
                        // Bookmark state 1 enables activity tagging on the profile, and a change
                        // into third-party app mode stops any streaming.
                        if (button.getBookmarkState() == 1 && profile != null) {
                            profile.setEnableActivityTagging();
                        }
                        if (profile != null) {
                            if (button.getMode() == ButtonType.ThirdPartyApp && isModeChanged) {
                                Log.d(TAG, "Stop streaming from actionDbEventReceiver button service");
                                profile.stopStreaming();
                            }
                        }
                    }
                    else {
                        // A serial no longer stored reports a failed pairing, with app id 0 when
                        // no profile exists.
                        SyncProfile profile = buttonDeviceList.get(serial);
                        if (profile != null)
                            satelliteManager.onPair(profile.getAppId(), serial, false, null);
                        else
                            satelliteManager.onPair(0, serial, false, null);
                    }
                    break;
                }
                default: {

                }
            }
        }
    };

    private final IButtonServiceHub.Stub mButtonServiceHub = new IButtonServiceHub.Stub() {
        @DebugLog
        @Override
        public IButtonControlInterface getInternalInterface() throws RemoteException {

            // Only callers running under this app's uid receive the internal control interface;
            // any other caller gets a RemoteException.
            final int pid = Binder.getCallingUid();
            if (pid != getApplicationInfo().uid)
                throw new RemoteException("Unauthorized request");
            return mInternalInterface;
        }

        @DebugLog
        @Override
        public ISatelliteInterface getSatelliteInterface() throws RemoteException {
            //Make this method return satellite interface for purpose of binding.
            final int pid = Binder.getCallingUid();
            // The reverse check: the satellite interface is refused to this app's own uid and
            // handed to other apps.
            if (pid == getApplicationInfo().uid)
                throw new RemoteException("Unauthorized request");
            return mSatelliteInterface;
        }
    };

    private final ISatelliteInterface.Stub mSatelliteInterface = new ISatelliteInterface.Stub() {

        @Override
        public void register(int appId, String packageName, IEvlariaDeviceCallback callback) throws RemoteException {
            // Each satellite call passes the caller's uid so the satellite manager can tell apps
            // apart.
            satelliteManager.register(getCallingUid(), appId, packageName, callback);
        }

        @Override
        public void unregister() throws RemoteException {
            satelliteManager.unregister(getCallingUid());
        }

        @Override
        public void getDeviceList() throws RemoteException {
            satelliteManager.getDeviceList(getCallingUid());
        }

        @Override
        public String getDeviceInfo(String serial) throws RemoteException {
            return satelliteManager.getDeviceInfo(getCallingUid(), serial);
        }

        @Override
        public void subscribe(String deviceName) throws RemoteException {
            satelliteManager.subscribe(getCallingUid(), deviceName);
        }

        @Override
        public void unsubscribe(String serial) throws RemoteException {
            satelliteManager.unsubscribe(getCallingUid(), serial, false);
        }

        @Override
        public void pair() throws RemoteException {
            satelliteManager.pair(getCallingUid());
        }

        @Override
        public void unpair(String serial) throws RemoteException {
            satelliteManager.unpair(getCallingUid(), serial);
        }
    };
    /**
     * Each method forwards to the service; enqueue and dequeue are synchronized on the service, so
     * calls arriving on binder threads and main-thread callbacks take turns there.
     */
    private final IButtonControlInterface.Stub mInternalInterface = new IButtonControlInterface.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }

        @Override
        public int getPid() throws RemoteException {
            return android.os.Process.myPid();
        }

        @Override
        public void connectWithSerial(String serial) throws RemoteException {
            // Connects directly, bypassing connectQueue and without setting isConnecting.
            connect(serial);
            
        }

        @Override
        public void disconnectWithSerial(String serial, boolean isUnlink) throws RemoteException {

            disconnect(serial, isUnlink);
        }

        @Override
        public void initButtonWithMode(String key, String serial, int mode, boolean isLink, int appId) throws RemoteException {
            ButtonService.this.initButtonWithMode(key, serial, mode, isLink, appId);
        }

        @Override
        public void connectAll() throws RemoteException {
            ButtonService.this.connectAll();
        }

        @Override
        public void disconnectAll() throws RemoteException {
            ButtonService.this.disconnectAll();
        }

        @Override
        public void stopService() throws RemoteException {
            ButtonService.this.stopSelf();
        }

        @Override
        public void cancelConnecting(String key, String serial, int resultCode) throws RemoteException {
            ButtonService.this.cancelConnecting(key, serial, resultCode);
        }

        @Override
        public void startLog(String key) throws RemoteException {
            ButtonService.this.startLog(key);
        }

        @Override
        public void log(String key, String message) { ButtonService.this.log(key, message); }

        @Override
        public void stopLog(String key, int resultCode) { ButtonService.this.stopLog(key, resultCode); }

        @Override
        public void onDeviceFound(String key, com.evlaria.ble.shine.ShineDevice device, int rssi) throws RemoteException {
            ButtonService.this.onDeviceFound(key, device, rssi);
        }

        /**
         *
         * @param serial
         * @return 0: connecting, -1: not exist, 1: not connecting

         */
        @Override
        public int getLinkStatusOfSerial(String serial) {
            return ButtonService.this.getLinkStatusOfSerial(serial);
        }

        @Override
        public void setBoltParameters(String serial, int color, byte[] pinCode) {
            ButtonService.this.setBoltParameters(serial, color, pinCode);
        }

        /**
         *
         * @return true whether there's pending request
         */
        @Override
        public boolean hasPendingRequest(String action, String serial) { return ButtonService.this.hasPendingRequest(action, serial);};

        @Override
        public void cancel(String serial, String action) { ButtonService.this.cancel(serial, action);};

        @Override
        public void startGetLocation() { ButtonService.this.startGetLocation();};

        @Override
        public int getGattState(String serial) throws RemoteException { return ButtonService.this.getGattState(serial); }

        // handle mapping
        @Override
        public void subscribe(String serial) { ButtonService.this.subscribe(serial);};

        @Override
        public void unsubscribe(String serial) { ButtonService.this.unsubscribe(serial); }
    };

}
