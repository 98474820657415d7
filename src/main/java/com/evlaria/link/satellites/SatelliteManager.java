/*
 * Keeps a registry of client apps (Satellite records keyed by app ID) that bind to the hosting
 * ButtonService, and passes their requests to pair, unpair, subscribe to and list buttons on to
 * the service and a device database. A client must call register first. The other requests look
 * the caller up by UID and answer with a not-registered result until a token is held. That token
 * comes from the database on re-registration or from onVerify after the service checks the app.
 * The service reports outcomes through the ISatelliteCallback methods, which update each button's
 * saved state and owner and then notify the owning app. Every call into a client runs on a shared
 * thread pool, and most failed calls are treated as a dead client whose subscribed buttons are
 * then unsubscribed.
 */
package com.evlaria.link.satellites;

import android.app.Notification;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.evlaria.link.R;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.ui.SatelliteLauncherActivity;

import hugo.weaving.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class SatelliteManager implements ISatelliteCallback {
    /**
     * Return code that onVerify treats as the user not being logged in: the token is cleared and
     * the client gets STATE_NOT_LOGGED_IN.
     */
    public static final int NOT_LOG_IN = 123;
    private static final String TAG = "SatelliteManager";
    /**
     * Single shared instance, created by the first getInstance(ButtonService) call and then
     * returned to every caller.
     */
    private static SatelliteManager mInstance;
    /**
     * Keyed by app ID. Lookups by caller UID go through getSatelliteFromUid, which scans every
     * value.
     */
    private final SparseArray<Satellite> mSatellites = new SparseArray<>();
    /**
     * Thread pool shared by all client calls. Tasks may run in parallel, so two calls queued for
     * the same client are not guaranteed to arrive in the order they were queued.
     */
    private final Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    public final DeviceDbHelper mDeviceDbHelper;
    private final ButtonService mService;
    /**
     * Uses the app's own UID as the notification ID, so the same ID is passed to startForeground
     * on every registration.
     */
    private final int mNotificationId;
    private final Notification mNotification;

    /**
     * Private so that instances come only from getInstance. The ongoing notification is built once
     * and reused each time the service is moved to the foreground.
     */
    private SatelliteManager(ButtonService service) {
        mService = service;
        mDeviceDbHelper = DeviceDbHelper.getInstance(service);
        mNotificationId = mService.getApplicationInfo().uid;
        mNotification = new Notification.Builder(mService)
                .setOngoing(true)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.app_name) + " is ready")
                .setSmallIcon(R.drawable.ic_button_service)
                .build();
    }

    /**
     * Only the service passed on the first call is kept. Later calls return the existing instance
     * and ignore their argument.
     */
    public static synchronized SatelliteManager getInstance(ButtonService service) {
        if (mInstance == null) {
            mInstance = new SatelliteManager(service);
        }
        return mInstance;
    }

    /**
     * Returns null until getInstance(ButtonService) has been called once.
     */
    @Nullable
    public static synchronized SatelliteManager getInstance() {
        return mInstance;
    }

    /**
     * Hashes the bytes of s in the platform's default charset and returns the digest as lowercase
     * hex, two characters per byte, so the 16-byte MD5 digest becomes 32 characters. register
     * sends this value to the service for verification.
     */
    private static final String md5(final String s) {
        final String MD5 = "MD5";
        String digest;
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            digester.update(s.getBytes());
            byte messageDigest[] = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255 before formatting. For
                // example, byte -1 becomes "ff", and byte 10 becomes "a", which the loop below
                // pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // This should not happen...
            digest = "";
        }
        return digest;
    }

    /**
     * Returns the first satellite whose uid matches, or null when no registered app has that UID.
     * Every client request except register identifies its caller this way.
     */
    private Satellite getSatelliteFromUid(int callingUid) {
        for (int i = 0; i < mSatellites.size(); i++) {
            Satellite satellite = mSatellites.valueAt(i);
            if (satellite.uid == callingUid) {
                return satellite;
            }
        }
        return null;
    }

    /**
     * Adds or refreshes the caller's satellite record, moves the service to the foreground, and
     * then either confirms registration at once from a stored token or asks the service to verify
     * the app, with onVerify completing the flow.
     */
    @DebugLog
    public void register(
            final int callingUid, int appId, String appSerial, final IEvlariaDeviceCallback callback)
            throws RemoteException {
        // Rejects a non-positive app ID, an empty serial or a missing callback by throwing
        // RemoteException back to the binder caller.
        if (appId <= 0 || TextUtils.isEmpty(appSerial) || callback == null) {
            throw new RemoteException("Someone try to hack Link?");
        }
        Satellite satellite = mSatellites.get(appId);
        // First registration under this app ID. Entries from the same UID under a different app ID
        // are dropped so each UID maps to one app ID, and any buttons left mid-transition for the
        // new ID are reset.
        if (satellite == null) {
            //If an app changed App ID, remove it
            for (int i = 0; i < mSatellites.size(); i++) {
                Satellite tmpSatellite = mSatellites.valueAt(i);
                if (tmpSatellite.uid == callingUid && tmpSatellite.appId != appId) {
                    mSatellites.remove(mSatellites.keyAt(i));
                }
            }
            satellite = new Satellite();
            mSatellites.put(appId, satellite);
            Log.i(TAG, "New satellite app: " + appId);
            restoreSubscribingState(satellite);
        }
        // A stored token is reused only when the UID, app ID and serial all match the previous
        // registration. Any mismatch, including a fresh record, clears the token, so the app must
        // be verified again.
        if (satellite.uid != callingUid || satellite.appId != appId || !appSerial.equals(
                satellite.key)) {
            satellite.token = null;
        } else {
            satellite.token = mDeviceDbHelper.getToken(appId);
        }
        satellite.uid = callingUid;
        satellite.appId = appId;
        satellite.key = appSerial;
        satellite.callback = callback;
        // The service stays in the foreground while clients are registered; unregister leaves the
        // foreground once the last client is gone.
        mService.startForeground(mNotificationId, mNotification);
        // With a token there is no verification round trip. The client is told it is registered on
        // the executor, and a failed call is handled as a dead client.
        if (satellite.token != null) {
            Log.i(TAG, "Re-register, skip verifying app ID");
            final Satellite finalSatellite = satellite;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onRegistrationStateChanged(
                                OperationResult.STATE_SUCCESSFUL, RegistrationState.STATE_REGISTERED,
                                finalSatellite.token);
                    } catch (Exception ex) {
                        handleKilledSatellite(finalSatellite);
                    }
                }
            });
        } else {
            // Without a token, the MD5 hex of the serial is sent for verification. The client
            // hears the outcome only when the service calls onVerify.
            mService.verify3rdApp(appId, md5(appSerial));
        }
    }

    /**
     * Unsubscribes every button the app owns, forgets its stored token and record, and then tells
     * the client it is unregistered. A UID that has no record is only logged.
     */
    @DebugLog
    public void unregister(int callingUid) throws RemoteException {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            Log.i(TAG, "Unsubscribe all buttons associated with appId: " + satellite.appId);
            List<String> results = mDeviceDbHelper.getOwnedButtons(satellite.appId);
            for (String result : results) {
                // Passing true keeps callback failures from triggering handleKilledSatellite while
                // the app is being removed anyway.
                unsubscribe(callingUid, result, true);
            }
        }
        // Clearing the stored token forces the next register call through verification again.
        mDeviceDbHelper.setToken(satellite.appId, null);
        mSatellites.delete(satellite.appId);
        // Stopping the foreground service with true also removes the ongoing notification once no
        // client is left.
        if (mSatellites.size() < 1) {
            mService.stopForeground(true);
        }
        // The record has already been deleted, so callback failures are ignored here rather than
        // handled as a dead client.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    satellite.callback.onRegistrationStateChanged(OperationResult.STATE_SUCCESSFUL,
                            RegistrationState.STATE_UNREGISTERED, satellite.token);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * With a token, opens SatelliteLauncherActivity for the app so the user can pick a button; the
     * result comes back later through onPair. Without a token, the client gets
     * STATE_NOT_REGISTERED with no serial.
     */
    @DebugLog
    public void pair(final int callingUid) throws RemoteException {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            Intent intent = new Intent(mService, SatelliteLauncherActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
            // context rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.evlaria.link.ui.SatelliteLauncherActivity.EXTRA_APP_ID", satellite.appId);
            mService.startActivity(intent);
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onButtonStateChanged(
                                OperationResult.STATE_NOT_REGISTERED, EvlariaButtonState.STATE_UNPAIRED,
                                null);
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

    /**
     * Only the app that owns the button may unpair it. A subscribed button is unsubscribed first,
     * and the service's answer arrives through onUnpair. Non-owners get STATE_FAILED, and
     * unregistered callers get STATE_NOT_REGISTERED.
     */
    @DebugLog
    public void unpair(final int callingUid, final String serial) throws RemoteException {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            int ownerId = mDeviceDbHelper.getOwnerApp(serial);
            if (ownerId == satellite.appId) {
                EvlariaButtonState saveStatus = mDeviceDbHelper.getSavedStatus(serial);
                if (saveStatus == EvlariaButtonState.STATE_SUBSCRIBED) {
                    Log.i(TAG, "Unsubscribe first");
                    // Passing false means a failure to reach the client during this unsubscribe is
                    // still treated as a dead client.
                    unsubscribe(callingUid, serial, false);
                }
                mService.unpair(serial);
            } else {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onButtonStateChanged(OperationResult.STATE_FAILED,
                                    EvlariaButtonState.STATE_UNPAIRED, serial);
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            }
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onButtonStateChanged(
                                OperationResult.STATE_NOT_REGISTERED, EvlariaButtonState.STATE_UNPAIRED,
                                serial);
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

    /**
     * Each owned button is turned into JSON before the task is queued, so the client receives a
     * snapshot of the saved status and mappings taken when the call was made.
     */
    @DebugLog
    public void getDeviceList(int callingUid) throws RemoteException {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            List<String> results = mDeviceDbHelper.getOwnedButtons(satellite.appId);
            final List<String> devices = new ArrayList<>();
            for (String result : results) {
                devices.add(fetchButton(result).toJson());
            }
            Log.i(TAG, "Result: " + results.toString());
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onDeviceListGet(OperationResult.STATE_SUCCESSFUL,
                                devices);
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onDeviceListGet(OperationResult.STATE_NOT_REGISTERED,
                                null);
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

    /**
     * For the owner, saves STATE_SUBSCRIBING, tells the client, and asks the service to subscribe.
     * onSubscribe accepts the service's reply only while that saved state is still
     * STATE_SUBSCRIBING.
     */
    @DebugLog
    public void subscribe(final int callingUid, final String serial) {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            final int ownerId = mDeviceDbHelper.getOwnerApp(serial);
            if (ownerId == satellite.appId) {
                // The saved state is written before mService.subscribe, so a quick reply from the
                // service already finds STATE_SUBSCRIBING.
                mDeviceDbHelper.setSavedStatus(serial, EvlariaButtonState.STATE_SUBSCRIBING);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            satellite.callback.onButtonStateChanged(OperationResult.STATE_SUCCESSFUL,
                                    EvlariaButtonState.STATE_SUBSCRIBING, serial);
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
                mService.subscribe(serial);
            } else {
                // A non-owner gets STATE_FAILED with the button's saved status. That status is
                // read on the executor thread, so it reflects the state at delivery rather than at
                // request time.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onButtonStateChanged(OperationResult.STATE_FAILED,
                                    mDeviceDbHelper.getSavedStatus(serial), serial);
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            }
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onButtonStateChanged(
                                OperationResult.STATE_NOT_REGISTERED, mDeviceDbHelper
                                        .getSavedStatus(serial), serial);
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

    /**
     * Mirrors subscribe with STATE_UNSUBSCRIBING, matched later by onUnsubscribe. When
     * ignoreDeathSatelliteApp is true, a failed client call is not passed to
     * handleKilledSatellite. unregister and handleKilledSatellite use this so that removing or
     * cleaning up a client does not recurse into the cleanup again.
     */
    @DebugLog
    public void unsubscribe(final int callingUid, final String serial,
                            final boolean ignoreDeathSatelliteApp) throws RemoteException {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return;
        }
        if (satellite.token != null) {
            int ownerId = mDeviceDbHelper.getOwnerApp(serial);
            if (ownerId == satellite.appId) {
                mDeviceDbHelper.setSavedStatus(serial, EvlariaButtonState.STATE_UNSUBSCRIBING);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onButtonStateChanged(OperationResult.STATE_SUCCESSFUL,
                                    EvlariaButtonState.STATE_UNSUBSCRIBING, serial);
                        } catch (Exception ex) {
                            if (!ignoreDeathSatelliteApp) {
                                handleKilledSatellite(satellite);
                            }
                        }
                    }
                });
                mService.unsubscribe(serial);
            } else {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onButtonStateChanged(OperationResult.STATE_FAILED,
                                    mDeviceDbHelper.getSavedStatus(serial), serial);
                        } catch (Exception ex) {
                            if (!ignoreDeathSatelliteApp) {
                                handleKilledSatellite(satellite);
                            }
                        }
                    }
                });
            }
        } else {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        satellite.callback.onButtonStateChanged(
                                OperationResult.STATE_NOT_REGISTERED,
                                mDeviceDbHelper.getSavedStatus(serial), null);
                    } catch (Exception ex) {
                        if (!ignoreDeathSatelliteApp) {
                            handleKilledSatellite(satellite);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unlike the other requests, answers synchronously. It returns the button's JSON for a
     * registered caller and null for an unknown or unregistered one, without checking who owns the
     * serial.
     */
    @DebugLog
    public String getDeviceInfo(int callingUid, String serial) {
        final Satellite satellite = getSatelliteFromUid(callingUid);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            return null;
        }
        if (satellite.token != null) {
            return fetchButton(serial).toJson();
        }
        return null;
    }

    /**
     * Builds the button view from two database reads, the saved status and the mapping string, so
     * each call reflects the current stored values.
     */
    private EvlariaButton fetchButton(String serial) {
        EvlariaButtonState status = mDeviceDbHelper.getSavedStatus(serial);
        String mapping = mDeviceDbHelper.getMappings(serial);
        return new EvlariaButton(serial, status, mapping);
    }

    /**
     * Cleanup for a client whose callback threw. Every owned button still in STATE_SUBSCRIBED is
     * unsubscribed with ignoreDeathSatelliteApp set to true, so further failed calls do not
     * re-enter this method. The record itself stays in mSatellites.
     */
    @DebugLog
    private void handleKilledSatellite(Satellite satellite) {
        try {
            if (satellite == null) {
                Log.e(TAG, "Unknown satellite app");
                return;
            }
            if (satellite.token != null) {
                List<String> results = mDeviceDbHelper.getOwnedButtons(satellite.appId);
                for (String result : results) {
                    EvlariaButtonState status = mDeviceDbHelper.getSavedStatus(result);
                    if (status == EvlariaButtonState.STATE_SUBSCRIBED) {
                        // The caller is looked up again by satellite.uid, so the unsubscribe
                        // applies to the first record with that UID.
                        unsubscribe(satellite.uid, result, true);
                    }
                }
            }
        } catch (Exception ex) {
            //intentionally ignore it
        }
    }

    /**
     * Forwards a button event only to the app that owns the serial, only while that button is
     * STATE_SUBSCRIBED and the app holds a token. Owner 0 means no owner, which is what onUnpair
     * stores.
     */
    @DebugLog
    public void handleStreamingButtonEvent(final int event, final String serial) {
        int appId = mDeviceDbHelper.getOwnerApp(serial);
        if (appId != 0) {
            final Satellite satellite = mSatellites.get(appId);
            if (satellite != null) {
                EvlariaButtonState saveStatus = mDeviceDbHelper.getSavedStatus(serial);
                if (saveStatus == EvlariaButtonState.STATE_SUBSCRIBED && satellite.appId == appId && satellite.token != null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                satellite.callback.onButtonEvent(serial, EvlariaButtonEvent.getValue(event));
                            } catch (Exception ex) {
                                handleKilledSatellite(satellite);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Treats 0 as disconnected for either the GATT or the HID link. A subscribed button whose
     * registered owner is present is moved back to STATE_SUBSCRIBING and the owner is told, so a
     * later successful onSubscribe, which only accepts STATE_SUBSCRIBING, can restore
     * STATE_SUBSCRIBED.
     */
    @Override
    @DebugLog
    public void onConnectionStateChanged(String serial, int GATTState, int HIDState) {
        final int connectionStateDisconnected = 0;
        if (GATTState == connectionStateDisconnected || HIDState == connectionStateDisconnected) {
            int ownerApp = mDeviceDbHelper.getOwnerApp(serial);
            if (ownerApp > 0) {
                EvlariaButtonState saveStatus = mDeviceDbHelper.getSavedStatus(serial);
                if (saveStatus == EvlariaButtonState.STATE_SUBSCRIBED) {
                    final Satellite satellite = mSatellites.get(ownerApp);
                    if (satellite != null && satellite.token != null) {
                        //Wait app to reconnect
                        Log.i(TAG, "Waiting Link app to recover");
                        final String finalSerial = serial;
                        mDeviceDbHelper.setSavedStatus(finalSerial, EvlariaButtonState.STATE_SUBSCRIBING);
                        mExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    satellite.callback.onButtonStateChanged(
                                            OperationResult.STATE_SUCCESSFUL,
                                            EvlariaButtonState.STATE_SUBSCRIBING, finalSerial);
                                } catch (Exception ex) {
                                    handleKilledSatellite(satellite);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Completes register. NOT_LOG_IN and a null token both clear the token in memory and in the
     * database. A non-null token is stored, transitional button states are reset, and the client
     * is told it is registered.
     */
    @Override
    @DebugLog
    public void onVerify(int appId, final int returnCode, String token) {
        final Satellite satellite = mSatellites.get(appId);
        if (satellite == null) {
            Log.e(TAG, "Unknown satellite app");
            Log.e(TAG, "Satellites: " + mSatellites);
        } else if (satellite.appId == appId) {
            if (returnCode == NOT_LOG_IN) {
                satellite.token = null;
                mDeviceDbHelper.setToken(appId, null);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onRegistrationStateChanged(
                                    OperationResult.STATE_NOT_LOGGED_IN,
                                    RegistrationState.STATE_UNREGISTERED, satellite.token);
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            } else if (token != null) {
                satellite.token = token;
                mDeviceDbHelper.setToken(appId, token);
                restoreSubscribingState(satellite);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            satellite.callback.onRegistrationStateChanged(
                                    OperationResult.STATE_SUCCESSFUL,
                                    RegistrationState.STATE_REGISTERED, satellite.token);
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            } else {
                satellite.token = null;
                mDeviceDbHelper.setToken(appId, null);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A return code of 601 is reported as STATE_INTERNET_NOT_AVAILABLE;
                            // any other failure without a token is reported as STATE_FAILED.
                            if (returnCode == 601) {
                                satellite.callback.onRegistrationStateChanged(
                                        OperationResult.STATE_INTERNET_NOT_AVAILABLE,
                                        RegistrationState.STATE_UNREGISTERED, satellite.token);
                            } else {
                                satellite.callback.onRegistrationStateChanged(
                                        OperationResult.STATE_FAILED,
                                        RegistrationState.STATE_UNREGISTERED, satellite.token);
                            }
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            }
        }
    }

    /**
     * Resets each owned button left in STATE_SUBSCRIBING or STATE_UNSUBSCRIBING to
     * STATE_UNSUBSCRIBED, and leaves all other states as they are. For example, a button saved as
     * SUBSCRIBING before the client went away becomes UNSUBSCRIBED, so a stale onSubscribe reply
     * is then ignored. Runs on first registration and after successful verification.
     */
    @DebugLog
    public void restoreSubscribingState(Satellite satellite) {
        List<String> results = mDeviceDbHelper.getOwnedButtons(satellite.appId);
        for (String result : results) {
            EvlariaButtonState status = mDeviceDbHelper.getSavedStatus(result);
            switch (status) {
                case STATE_SUBSCRIBING:
                case STATE_UNSUBSCRIBING:
                    // The fall-through into default only reaches break, so every other state is
                    // left unchanged.
                    mDeviceDbHelper.setSavedStatus(result, EvlariaButtonState.STATE_UNSUBSCRIBED);
                default:
                    break;
            }
        }
    }

    /**
     * Records a newly paired button and notifies the requesting app. A non-positive app ID is
     * logged and ignored.
     */
    @Override
    @DebugLog
    public void onPair(int appId, final String serial, final boolean pairSuccess,
                       final String mapping) {
        if (appId <= 0) {
            Log.w(TAG, "Unexpected callback");
            return;
        }
        if (pairSuccess) {
            Log.i(TAG, "Send unpair callback to previous app");
            // The previous owner must be read and notified before setOwnerApp overwrites it.
            // onUnpair also clears the mappings, which is why setMappings runs after it. When the
            // button had no owner, onUnpair reads 0 and does nothing.
            onUnpair(mDeviceDbHelper.getOwnerApp(serial), serial, pairSuccess);
            mDeviceDbHelper.setOwnerApp(serial, appId);
            // A newly paired button always starts unsubscribed, whatever state it had under its
            // previous owner.
            mDeviceDbHelper.setSavedStatus(serial, EvlariaButtonState.STATE_UNSUBSCRIBED);
            mDeviceDbHelper.setMappings(serial, mapping);
        }
        final Satellite satellite = mSatellites.get(appId);
        if (satellite != null && satellite.token != null) {
            // The mapping is copied onto the in-memory record whenever the app is registered,
            // whether or not pairing succeeded.
            satellite.mappings = mapping;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pairSuccess) {
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_SUCCESSFUL,
                                    EvlariaButtonState.STATE_PAIRED, serial);
                        } else {
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_FAILED,
                                    EvlariaButtonState.STATE_UNPAIRED, serial);
                        }
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

    /**
     * Notifies whichever app the database lists as the current owner, whatever appId is passed. On
     * success the owner is set to 0 and the mappings are cleared, after the owner has been read.
     */
    @Override
    @DebugLog
    public void onUnpair(int appId, final String serial, final boolean unpairSuccess) {
        int ownerId = mDeviceDbHelper.getOwnerApp(serial);
        if (ownerId > 0) {
            final Satellite satellite = mSatellites.get(ownerId);
            if (satellite != null && satellite.token != null) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (unpairSuccess) {
                                satellite.callback.onButtonStateChanged(
                                        OperationResult.STATE_SUCCESSFUL,
                                        EvlariaButtonState.STATE_UNPAIRED, serial);
                            } else {
                                satellite.callback.onButtonStateChanged(
                                        OperationResult.STATE_FAILED,
                                        EvlariaButtonState.STATE_UNPAIRED, serial);
                            }
                        } catch (Exception ex) {
                            handleKilledSatellite(satellite);
                        }
                    }
                });
            }
            if (unpairSuccess) {
                mDeviceDbHelper.setOwnerApp(serial, 0);
                mDeviceDbHelper.setMappings(serial, null);
            }
        }
    }

    /**
     * Accepts the service's subscribe result only while the saved state is STATE_SUBSCRIBING; any
     * other state is logged and ignored. Success saves STATE_SUBSCRIBED, and failure saves
     * STATE_UNSUBSCRIBED.
     */
    @Override
    @DebugLog
    public void onSubscribe(int appId, final String serial, final boolean subscribeSuccess) {
        final EvlariaButtonState state = subscribeSuccess ? EvlariaButtonState.STATE_SUBSCRIBED : EvlariaButtonState.STATE_UNSUBSCRIBED;
        EvlariaButtonState oldState = mDeviceDbHelper.getSavedStatus(serial);
        if (oldState != EvlariaButtonState.STATE_SUBSCRIBING) {
            Log.w(TAG, "Unexpected callback, current state:" + state);
            return;
        } else if (state == oldState) {
            Log.i(TAG, "Duplicated callback, current state: " + state);
            return;
        }
        // The new state is written before the owner check. A reply whose appId is not the owner
        // still updates the stored state, but only the log records it.
        mDeviceDbHelper.setSavedStatus(serial, state);
        int ownerId = mDeviceDbHelper.getOwnerApp(serial);
        if (ownerId != appId) {
            Log.e(TAG,
                    String.format("Unauthorized: owner: %d, current: %d", ownerId, appId));
            return;
        }
        final Satellite satellite = mSatellites.get(appId);
        if (satellite != null && satellite.token != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (subscribeSuccess) {
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_SUCCESSFUL,
                                    EvlariaButtonState.STATE_SUBSCRIBED, serial);
                        } else {
                            // On failure the saved status is read when the task runs, which
                            // normally gives the STATE_UNSUBSCRIBED just written.
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_FAILED,
                                    mDeviceDbHelper.getSavedStatus(serial), serial);
                        }
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        } else {
            Log.e(TAG, "Satellite not found");
        }
    }

    /**
     * Accepts the service's unsubscribe result only while the saved state is STATE_UNSUBSCRIBING,
     * and saves STATE_UNSUBSCRIBED whether or not the service succeeded. The owner then gets
     * STATE_SUCCESSFUL or STATE_FAILED, both paired with STATE_UNSUBSCRIBED.
     */
    @Override
    @DebugLog
    public void onUnsubscribe(int appId, final String serial, final boolean unsubscribeSuccess) {
        final EvlariaButtonState state = EvlariaButtonState.STATE_UNSUBSCRIBED;
        EvlariaButtonState oldState = mDeviceDbHelper.getSavedStatus(serial);
        if (oldState != EvlariaButtonState.STATE_UNSUBSCRIBING) {
            Log.w(TAG, "Unexpected callback, current state: " + state);
            return;
        } else if (state == oldState) {
            Log.i(TAG, "Duplicated callback, current state: " + state);
            return;
        }
        // As in onSubscribe, the state is saved before the ownership check.
        mDeviceDbHelper.setSavedStatus(serial, state);
        int ownerId = mDeviceDbHelper.getOwnerApp(serial);
        if (ownerId != appId) {
            Log.e(TAG,
                    String.format("Unauthorized: owner: %d, current: %d", ownerId, appId));
            return;
        }
        final Satellite satellite = mSatellites.get(appId);
        if (satellite != null && satellite.token != null) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (unsubscribeSuccess) {
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_SUCCESSFUL,
                                    EvlariaButtonState.STATE_UNSUBSCRIBED, serial);
                        } else {
                            satellite.callback.onButtonStateChanged(
                                    OperationResult.STATE_FAILED, state, serial);
                        }
                    } catch (Exception ex) {
                        handleKilledSatellite(satellite);
                    }
                }
            });
        }
    }

}
