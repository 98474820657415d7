/*
 * Runs a bound Android service that scans for Bolt devices, keeps one BoltProfile per device, and
 * talks to clients only through Messenger messages. Clients send BoltCommand ordinals to
 * IncomingHandler. It starts or stops scans, builds profiles from button mappings, or passes
 * blink, group, RSSI, firmware and disconnect requests to the profile for a MAC address. Profiles
 * report back through the BoltProfileListener methods, which wrap results in Bundles and send them
 * to every registered client through replyToClients. The foundDevices map, keyed by lower-cased
 * MAC, is the state each path reads or writes, and scanning restarts itself through a one-shot
 * Timer.
 */
package com.evlaria.link.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltSetup;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltAdapterRetrieveConnectedDevicesCallback;
import com.evlaria.link.R;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.MappingDataSource;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.BoltCommand;
import com.evlaria.link.listeners.BoltProfileListener;
import com.evlaria.link.manager.BoltProfile;
import com.evlaria.link.models.BoltEvent;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.ui.LinkApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcels;

public class BoltService extends Service implements BoltProfileListener {
    private static final String TAG = BoltService.class.getSimpleName();

    /**
     * Read through the static isRunning(); it is set in onCreate and cleared in onDestroy.
     */
    private static boolean sIsRunning = false;

    /**
     * Milliseconds the Timer waits before restarting a scan in which nothing has been discovered.
     */
    private static final int SCAN_TIMEOUT = 10000;

    /**
     * Its binder is what onBind returns, so every client message is handled by IncomingHandler.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Reply targets added by REGISTER and removed by UNREGISTER; replyToClients sends every
     * outgoing message to each of them.
     */
    private ArrayList<Messenger> clientList = new ArrayList<>();

    private BoltAdapter boltAdapter;
    private BoltAdapterRetrieveConnectedDevicesCallback boltAdapterRetrieveCallback;
    private BoltAdapterCallback boltAdapterCallback;

    /**
     * Names handed out by generateDeviceName; nothing in this class removes entries, so a name is
     * not handed out again even after disconnectAll.
     */
    private Set<String> usedDefaultNames = new HashSet<>();

    private Timer scanTimer;
    private TimerTask scanTimeoutTask;

    // found bolts during scanning
    private ConcurrentHashMap<String, BoltProfile> foundDevices = new ConcurrentHashMap<>();
    /**
     * Flipped on each successful start in startScan; only the starts that set it to true arm the
     * scan timeout.
     */
    private boolean rescan = false;

    @Override
    public void onCreate() {
        super.onCreate();

        sIsRunning = true;

        // Bolt lib setup
        BoltSetup.setApplicationContext(LinkApplication.getContext());

        // The stored email becomes the Bolt library user ID, and a null or empty value falls back
        // to a fixed default ID.
        ConfigDataSource configDataSource = new ConfigDataSource(LinkApplication.getContext());
        String email = configDataSource.getConfigByKey("email");
        if (email == null || TextUtils.isEmpty(email)) {
            email = "user@app.example";
        }
        BoltSetup.setUserID(email);

        // Obtained after the context and user ID are set on BoltSetup; every scan and retrieve
        // call below uses this instance.
        boltAdapter = BoltAdapter.getBoltAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending timeout first, so its task cannot call startScan after the service
        // is gone.
        stopScan();
        sIsRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service if it is killed; it lives through bindings.
        return Service.START_NOT_STICKY;
    }

    public static boolean isRunning() {
        return sIsRunning;
    }

    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a BoltCommand ordinal, so clients and this service must share the
            // enum's order; replyToClients encodes replies the same way.
            BoltCommand command = BoltCommand.values()[msg.what];
            final Bundle data = msg.getData();

            Log.d(TAG, "Inside " + TAG + ".handleMessage - command=" + command + ", data=" + data);

            switch (command) {
                case REGISTER:
                    clientList.add(msg.replyTo);
                    break;
                case UNREGISTER:
                    clientList.remove(msg.replyTo);
                    // Bundle.getBoolean returns false when the key is absent, so an UNREGISTER
                    // without it from the last client disconnects every profile and stops the
                    // service.
                    boolean keepConnection = data.getBoolean("keepConnection");
                    Log.d(TAG, "Received UNREGISTER message - client=" + clientList.size());
                    if (clientList.size() == 0 && !keepConnection) {
                        disconnectAll();
                        stopSelf();
                    }
                    break;
                case START_SCAN:
                    startScan();
                    break;
                case STOP_SCAN:
                    stopScan();
                    break;
                case INIT_BOLT:
                    final String serial = data.getString("serial_number");
                    initBoltsFromButton(serial);
                    break;
                case BLINK: {
                    final String address = data.getString("macAddress");
                    // Map keys are lower-cased MAC addresses, so each lookup lower-cases the
                    // incoming address as well.
                    BoltProfile boltProfile = foundDevices.get(address.toLowerCase());
                    if (boltProfile != null) {
                        final BoltProfile profile = boltProfile;
                        // blink() runs on a new thread, so the handler thread stays free to take
                        // further messages while it runs.
                        Thread blinkThread = new Thread() {
                            @Override
                            public void run() {
                                profile.blink();
                            }
                        };
                        blinkThread.start();
                    }
                    break;
                }
                case SET_GROUP: {
                    final String address = data.getString("macAddress");
                    BoltProfile boltProfile = foundDevices.get(address.toLowerCase());
                    if (boltProfile != null) {
                        Log.d(TAG, "Start setting group for " + boltProfile.getName());
                        boltProfile.startSetGroupId();
                    } else {
                        Log.e(TAG, "Cannot start setting group - boltProfile is NULL");
                        // An unknown address is reported to clients as a failed event, with
                        // SET_GROUP_ID as both task and action.
                        onFailed(address, BoltProfile.Task.SET_GROUP_ID, BoltProfile.Task.SET_GROUP_ID);
                    }
                    break;
                }
                case READ_RSSI: {
                    final String address = data.getString("macAddress");
                    readRssi(address);
                    break;
                }
                case OAD: {
                    final String address = data.getString("macAddress");
                    startUpdateFirmware(address);
                    break;
                }
                case DISCONNECT: {
                    final String address = data.getString("macAddress");
                    disconnect(address);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Builds profiles for the bolts listed in a button's mappings, with no scan needed. Only
     * mappings whose action is strictly between 600 and 699 (601 to 698) are read. Their extraInfo
     * JSON gives groupId (default 0), passcode (default below) and a bolts array. Each bolt whose
     * MAC is not yet in foundDevices becomes a selected profile that carries the group, the
     * passcode and the mapping's action and gesture, and clients get INIT_BOLT with that profile.
     */
    private void initBoltsFromButton(String serial) {
        MappingDataSource mappingDataSource = new MappingDataSource(BoltService.this);
        List<Mapping> mappings = mappingDataSource.getMappingsByButtonSerial(serial);
        for (Mapping mapping : mappings) {
            if (mapping.getAction() > 600 && mapping.getAction() < 699) {
                String extraInfo = mapping.getExtraInfo();
                Log.d(TAG, "extra info=" + extraInfo);
                if (!TextUtils.isEmpty(extraInfo)) {
                    try {
                        JSONObject json = new JSONObject(extraInfo);
                        int group = 0;
                        String passcode = "01010101010101010101010101010101";
                        if (json.has("groupId")) {
                            group = json.getInt("groupId");
                        }
                        if (json.has("passcode")) {
                            passcode = json.getString("passcode");
                        }
                        if (json.has("bolts")) {
                            JSONArray bolts = json.getJSONArray("bolts");
                            int size = bolts.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject boltJson = bolts.getJSONObject(i);
                                if (boltJson.has("macAddress")) {
                                    String macAddress = boltJson.getString("macAddress");
                                    // Known addresses are skipped, so a bolt that was already
                                    // found keeps its profile and clients get no second INIT_BOLT
                                    // for it.
                                    if (!foundDevices.containsKey(macAddress.toLowerCase())) {
                                        BoltProfile profile = new BoltProfile(BoltService.this);
                                        profile.fromJson(boltJson);
                                        profile.setPasscode(passcode);
                                        profile.setGroupId(group);
                                        profile.addGestureMapping(mapping.getAction(), mapping.getGesture());
                                        profile.setSelected(true);

                                        foundDevices.put(profile.getMacAddress().toLowerCase(), profile);

                                        Bundle pBundle = new Bundle();
                                        pBundle.putSerializable("bolt", profile);
                                        replyToClients(BoltCommand.INIT_BOLT, pBundle);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // A JSON error abandons the rest of this mapping's bolts; profiles already
                        // added stay, and the loop goes on to the next mapping.
                        Log.e(TAG, "Error inside " + TAG + ".onCreate - e=" + e);
                    }
                }
            }
        }
    }

    /**
     * Each call replaces both adapter callbacks, reports the devices that are already connected
     * through retrieveConnectedDevices, and then stops and restarts the adapter scan.
     */
    private void startScan() {
        // setup callback for BoltAdapter events
        boltAdapterCallback = new BoltAdapterCallback() {
            @Override
            public void onDiscovered(BoltDevice device, int rssi) {
                // Any discovery cancels the pending timeout, so the timed restart happens only
                // when a scan finds nothing for SCAN_TIMEOUT ms.
                stopScanTimeout();
                onDeviceFound(device, rssi);
            }

            @Override
            public void onBluetoothStateChanged(int i) {

            }

            @Override
            public void onDidStopScanningUnexpectedly() {

            }
        };
        boltAdapter.setCallback(boltAdapterCallback);

        // setup callback for retrieve connected Bolts
        boltAdapterRetrieveCallback = new BoltAdapterRetrieveConnectedDevicesCallback() {
            @Override
            public void onCompleted(List<BoltDevice> devices) {
                Log.d(TAG, "Inside " + TAG + ".retrieveConnectedBolts - size=" + devices.size());
                for (BoltDevice device : devices) {
                    // Connected devices go through the same path as discovered ones, passing an
                    // rssi of 0.
                    onDeviceFound(device, 0);
                    BoltDeviceState deviceState = device.getState();
                    Log.d(TAG, "address=" + device.getAddress() + ", state=" + deviceState);
                    // A busy or disconnected bulb is skipped; readRssi runs for the others.
                    if (deviceState == BoltDeviceState.BUSY || deviceState == BoltDeviceState.DISCONNECTED) {
                        continue;
                    }
                    readRssi(device.getAddress());
                }
            }
        };
        boltAdapter.retrieveConnectedDevices(boltAdapterRetrieveCallback);

        // restart scanning
        if (boltAdapter.isScanning()) {
            // Stopping first means the startScan below begins a new scan rather than calling into
            // one already running.
            boltAdapter.stopScan();
        }
        if (boltAdapter.startScan()) {
            // call 2 times - nex time for rescan
            rescan = !rescan;
            if (rescan) {
                startScanTimeout();
            }
            Log.d(TAG, "Started scanning for bolt devices");
        } else {
            Log.d(TAG, "Failed to start scanning for bolt devices");
        }
    }

    /**
     * Returns the first unused name of the form base, base 1, base 2, and so on, and records it.
     * For example, with base and base 1 taken, i runs 0, 1, 2 and base 2 is returned. connected
     * picks which string resource is the base.
     */
    private String generateDeviceName(boolean connected) {
        int i = 0;
        while (true) {
            String name = getString(connected ? R.string.default_bolt_name : R.string.new_bolt);
            if (i > 0) {
                name += " " + i;
            }
            if (!usedDefaultNames.contains(name)) {
                usedDefaultNames.add(name);
                return name;
            }
            i++;
        }
    }

    private void startScanTimeout() {
        // Cancels any earlier timer and task first, so at most one timeout is pending.
        stopScanTimeout();

        scanTimer = new Timer();
        scanTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the Timer's own thread, not the handler thread. Because startScan
                    // sits in finally, the restart happens once the task fires, even if the stop
                    // or the sleep throws.
                    boltAdapter.stopScan();
                    Thread.sleep(1000);

                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                } finally {
                    startScan();
                }
            }
        };
        scanTimer.schedule(scanTimeoutTask, SCAN_TIMEOUT);
    }

    private void stopScanTimeout() {
        if (scanTimer != null) {
            // Timer.cancel discards the timer's scheduled tasks and ends its thread; the task is
            // cancelled too, and both steps are skipped while the fields are null.
            scanTimer.cancel();
        }
        if (scanTimeoutTask != null) {
            scanTimeoutTask.cancel();
        }
    }

    private void stopScan() {
        stopScanTimeout();
        boltAdapter.stopScan();
    }

    /**
     * Adds a profile for a new address or refreshes an existing one, then stores rssi on the
     * profile in both cases.
     */
    private void onDeviceFound(BoltDevice device, int rssi) {
        BoltProfile boltProfile;

        if (foundDevices.containsKey(device.getAddress().toLowerCase())) {
            // device exists, update status
            boltProfile = foundDevices.get(device.getAddress().toLowerCase());
            // A profile without a BoltDevice gets this one attached on its first sighting; a
            // device already attached is kept.
            if (boltProfile.getBoltDevice() == null) {
                boltProfile.setBoltDevice(device);
            }

            Log.d(TAG, "Found existed=" + device.getAddress() + ", rssi=" + rssi + ", state=" + boltProfile.getConnectionState() + ", deviceState=" + device.getState() + ", device=" + boltProfile.getBoltDevice());

            BoltDeviceState deviceState = device.getState();
            // Only DISCONNECTED or OAD devices are reconnected; other states leave the connection
            // as it is.
            if (deviceState == BoltDeviceState.DISCONNECTED || deviceState == BoltDeviceState.OAD) {
                boltProfile.connect();
            }
        } else {
            // Add new device
            Log.d(TAG, "Found=" + device.getAddress() + ", rssi=" + rssi + ", profile=" + foundDevices.get(device.getAddress().toLowerCase()));

            // New devices get a name based on the new_bolt resource, made unique through
            // usedDefaultNames.
            String name = generateDeviceName(false);
            boltProfile = new BoltProfile(device, name, false, this);
            foundDevices.put(device.getAddress().toLowerCase(), boltProfile);

            boltProfile.connect();
        }

        boltProfile.setRssi(rssi);
    }

    private void replyToClients(BoltCommand command, Bundle data) {
        // Each client gets its own Message but the same Bundle; a failed send is logged, the loop
        // goes on, and the client stays in clientList.
        for (Messenger client : clientList) {
            try {
                Message msg = Message.obtain(null, command.ordinal());
                msg.setData(data);
                client.send(msg);
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".replyToClients - e=" + e);
            }
        }
    }

    private void broadcastBoltEvent(BoltEvent status) {
        // Parceler wraps the event so it can travel in a Bundle under the key event;
        // broadcastOtaEvent uses the same key with OAD_PROGRESS.
        Parcelable pStatus = Parcels.wrap(status);
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", pStatus);
        replyToClients(BoltCommand.EVENT, bundle);
    }

    private void broadcastOtaEvent(OtaEvent status) {
        Parcelable pStatus = Parcels.wrap(status);
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", pStatus);
        replyToClients(BoltCommand.OAD_PROGRESS, bundle);
    }

    @Override
    public void onOadProgress(String address, int progress) {
        OtaEvent event = new OtaEvent(address, progress);
        broadcastOtaEvent(event);
    }

    @Override
    public void onConnectionStateChanged(String address, int state) {
        BoltProfile boltProfile = foundDevices.get(address.toLowerCase());

        Log.d(TAG, "Inside " + TAG + ".onConnectionStateChanged - address=" + address + ", state=" + state + ", device=" + boltProfile);

        Bundle bundle = new Bundle();
        // The whole profile is sent, or null if the address is unknown; the int state is only
        // logged.
        bundle.putSerializable("bolt", boltProfile);
        replyToClients(BoltCommand.CONNECTION_STATE, bundle);
    }

    @Override
    public void onSuccess(String address, BoltProfile.Task task, BoltProfile.Task action) {
        Log.d(TAG, "Inside " + TAG + ".onSuccess - currentTask=" + task + ", action=" + action + ", address=" + address);

        // The last argument marks success; onFailed builds the same event with false.
        BoltEvent event = new BoltEvent(address, task, action, true);
        broadcastBoltEvent(event);
    }

    @Override
    public void onFailed(String address, BoltProfile.Task task, BoltProfile.Task action) {
        Log.d(TAG, "Inside " + TAG + ".onFailed - " + action + " for " + address);

        BoltEvent event = new BoltEvent(address, task, action, false);
        broadcastBoltEvent(event);
    }

    @Override
    public void onRssi(String address, int rssi) {
        Bundle bundle = new Bundle();
        bundle.putString("macAddress", address);
        bundle.putInt("rssi", rssi);
        // Replies reuse the READ_RSSI command that clients send to request a reading, now carrying
        // the measured value.
        replyToClients(BoltCommand.READ_RSSI, bundle);
    }

    private void disconnectAll() {
        Log.d(TAG, "Inside " + TAG + ".disconnectAll");

        // Profiles are disconnected before the map is cleared, so later commands for these
        // addresses find no profile until a scan or INIT_BOLT adds them again.
        for (BoltProfile profile : foundDevices.values()) {
            profile.disconnect();
        }

        foundDevices.clear();
    }

    private void disconnect(String macAddress) {
        BoltProfile boltProfile = foundDevices.get(macAddress.toLowerCase());
        if (boltProfile != null) {
            // the profile stays in foundDevices
            Log.d(TAG, "Inside " + TAG + ".disconnect - address=" + macAddress);
            boltProfile.disconnect();
        }
    }

    private void readRssi(String address) {
        BoltProfile boltProfile = foundDevices.get(address.toLowerCase());
        if (boltProfile != null) {
            boltProfile.startReadRssi();
        } else {
            Log.e(TAG, "Inside " + TAG + ".readRssi - address=" + address + ", boltProfile is null");
        }
    }

    private void startUpdateFirmware(String address) {
        BoltProfile boltProfile = foundDevices.get(address.toLowerCase());
        Log.d(TAG, "Inside " + TAG + ".startUpdateFirmware - boltProfile=" + boltProfile + ", found=" + foundDevices.size());
        if (boltProfile != null) {
            boltProfile.updateFirmware();
        } else {
            // An unknown address produces two failed events: one from onFailed with task OAD, then
            // one with task DONE.
            onFailed(address, BoltProfile.Task.OAD, BoltProfile.Task.OAD);
            BoltEvent event = new BoltEvent(address, BoltProfile.Task.DONE, BoltProfile.Task.OAD, false);
            broadcastBoltEvent(event);
        }
    }
}
