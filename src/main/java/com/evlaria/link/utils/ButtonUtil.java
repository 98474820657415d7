/*
 * Sends button API commands and turns device serials and button types into display resources,
 * colours and BLE codes. sendCommand numbers each request, keeps its optional callback in
 * pendingRequests and either answers at once with a network-error response or starts
 * ButtonApiAccessService with a ServiceResultReceiver. That receiver, or the offline branch, hands
 * the response to notifyListeners, which broadcasts it and then calls and drops the stored
 * callback. Local storage is told of a command before it runs (LocalDbUtil.onStartCommand) and, on
 * the service path, of its result before listeners hear of it (onStopCommand). The remaining
 * methods are stateless lookups, apart from the shared-preferences helpers and the database-backed
 * device checks.
 */
package com.evlaria.link.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.evlaria.ble.setting.flashlink.CustomModeEnum;
import com.evlaria.link.R;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.services.ButtonApiAccessService;

import hugo.weaving.DebugLog;

public class ButtonUtil {

    private static final String TAG = ButtonUtil.class.getSimpleName();

    /**
     * Process-wide instance created on the first getInstance call; the context passed on later
     * calls is ignored.
     */
    private static ButtonUtil sInstance;
    /**
     * One receiver serves every request: it is put into each service intent, so every service
     * result comes back through this object.
     */
    private ServiceResultReceiver receiver;

    /**
     * Holds the application context, so the long-lived singleton does not keep an Activity alive.
     */
    private Context context;

    /**
     * Last id handed out; it is read and incremented without synchronisation, so sendCommand is
     * meant to be called from one thread.
     */
    private int requestId = 0;

    /**
     * File used by getPreferences, getString, setString and removeButton; it is separate from the
     * file ConfigUtils uses.
     */
    public static final String PREFERENCE_NAME = "com.evlaria.link.cacheddevices";

    /**
     * Raw SparseArray from request id to Callback. A null callback is stored too, and values are
     * cast back to Callback in notifyListeners.
     */
    private SparseArray pendingRequests;

    private ButtonUtil(Context context) {
        this.context = context.getApplicationContext();
        this.receiver = new ServiceResultReceiver();
        pendingRequests = new SparseArray();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot build two instances with
     * different receivers and pending maps.
     */
    public static synchronized ButtonUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ButtonUtil(context);
        }
        return sInstance;
    }

    /**
     * Without a callback, the response still reaches listeners through the broadcast in
     * notifyListeners.
     */
    public int sendCommand(Command command, Bundle params) {
        return sendCommand(command, params, null);
    }

    /**
     * Sends a command to the API service; the callback, if any, gets the response.
     *
     * @param command
     * @param params
     * @param callback
     * @return requestId
     */
    public int sendCommand(Command command, Bundle params, Callback callback) {
        // Ids start at 1 and only grow, so a response's request id finds its own callback; each
        // entry is removed from pendingRequests once its response is delivered.
        requestId++;
        // The entry must exist before the offline branch below, because that branch calls
        // notifyListeners synchronously and looks the callback up by this id.
        pendingRequests.put(requestId, callback);
        // Check network available before executing service
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.e(TAG, "No internet connection, returning...");
            ButtonApiResponse response = new ButtonApiResponse();
            // EDIT is still written to the local store so it can be kept offline. LINK gets an
            // EditButtonResponse carrying params' "serial_number", so params must hold it. Every
            // other command gets a plain ButtonApiResponse.
            if (command == Command.EDIT) {
                // save to local db
                LocalDbUtil.onStartCommand(context, command, requestId, params);
            } else if (command == Command.LINK) {
                response = new EditButtonResponse(params.getString("serial_number"));
            }
            // 601: network error
            response.setCode(601);
            response.setCommand(command);
            response.setRequestId(requestId);
            // Delivered with the same request id, so the callback put at the top is found and
            // removed here.
            notifyListeners(response);
        } else {
            // save to local db
            LocalDbUtil.onStartCommand(context, command, requestId, params);
            // execute the command
            Intent intent = new Intent(context, ButtonApiAccessService.class);
            intent.putExtra("command", command);
            intent.putExtra("params", params);
            intent.putExtra("service_receiver", receiver);
            intent.putExtra("request_id", requestId);
            context.startService(intent);
        }
        // On the offline path this id has already been answered by the time the caller sees it.
        return requestId;
    }

    /**
     * Notify about the service result.
     *
     * @param response
     */
    private void notifyListeners(ButtonApiResponse response) {
        Log.d(TAG, "Inside " + TAG + ".notifyListeners with result code " + response.getCode());
        // The broadcast goes out first, so broadcast receivers are notified before the per-request
        // callback.
        Intent intent = new Intent();
        intent.setAction("com.evlaria.link.api.response");
        intent.putExtra("service_response", response);
        context.sendBroadcast(intent);
        // An id with no entry, or one stored with a null callback, yields null, and only the
        // broadcast is sent.
        Callback callback = (Callback) pendingRequests.get(response.getRequestId());
        // Removing the entry bounds the map, and a second response with the same id finds no
        // callback.
        pendingRequests.remove(response.getRequestId());
        Log.d(TAG, "Inside " + TAG + ".notifyListeners - response=" + response.getRequestId() + ", callback=" + callback);
        if (callback != null) {
            callback.onReceiveResponse(response);
        }
    }

    /**
     * Get a button resource from serial number.
     *
     * @param serial
     * @return ButtonResource
     */
    public ButtonResource getButtonResource(String serial) {
        int background;
        int ota;
        String name;
        // The fourth character picks the colour. For example, serial "XYZE01" has 'E' at index 3
        // and gives the fuchsia drawables. Serials shorter than four characters throw
        // StringIndexOutOfBoundsException.
        char modelByte = serial.charAt(3);

        switch (modelByte) {
            case 'A':
                background = R.drawable.ic_devices_onyx;
                ota = R.drawable.circle_onyx;
                name = "ONYX";
                break;
            case 'B':
                background = R.drawable.ic_devices_frost;
                ota = R.drawable.circle_frost;
                name = "FROST";
                break;
            case 'C':
                background = R.drawable.ic_devices_red;
                ota = R.drawable.circle_red;
                name = "RED";
                break;
            case 'D':
                background = R.drawable.ic_devices_reef;
                ota = R.drawable.circle_reef;
                name = "REEF";
                break;
            case 'E':
                background = R.drawable.ic_devices_fuchsia;
                ota = R.drawable.circle_fuchsia;
                name = "FUCHSIA";
                break;
            case 'F':
                background = R.drawable.ic_devices_zest;
                ota = R.drawable.circle_zest;
                name = "ZEST";
                break;
            case 'G':
                background = R.drawable.ic_devices_wave;
                ota = R.drawable.circle_wave;
                name = "WAVE";
                break;
            // Unknown model characters get the same resources as 'B'.
            default:
                background = R.drawable.ic_devices_frost;
                ota = R.drawable.circle_frost;
                name = "FROST";
        }

        // hard-coded serial patterns for specific device models
        if (serial.contains("S20RZ")) {
            background = R.drawable.ic_devices_pluto_rosegold;
            ota = R.drawable.circle_frost;
            name = "SHINE 2";
        } else if (serial.contains("S20GZ")) {
            background = R.drawable.ic_devices_pluto_gunmetal;
            ota = R.drawable.circle_frost;
            name = "SHINE 2";
        } else if (serial.contains("B00GZ")) {
            background = R.drawable.ic_devices_bmw_carbon_black;
            ota = R.drawable.ic_devices_bmw_carbon_black;
            name = "RAY";
        } else if (serial.contains("B00RZ")) {
            background = R.drawable.ic_devices_bmw_rose_gold;
            ota = R.drawable.ic_devices_bmw_rose_gold;
            name = "RAY";
        } else if (serial.contains("SC")) {
            background = R.drawable.ic_devices_swarovski_shine;
            ota = R.drawable.ic_devices_swarovski_shine;
            name = "SWAROVSKI SHINE";
        } else if (DeviceCheckerUtils.getInstance(context).isPluto(serial)) {
            background = R.drawable.ic_devices_pluto_gunmetal;
            ota = R.drawable.circle_frost;
            name = "SHINE 2";
        } else if (DeviceCheckerUtils.getInstance(context).isSilvretta(serial)) {
            background = R.drawable.ic_devices_silvretta;
            ota = R.drawable.ic_devices_silvretta;
            name = "SILVRETTA";
        }

        return new ButtonResource(background, ota, name);
    }


    /**
     * Uses the context passed in, not the stored application context.
     */
    public SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

    }

    /**
     * A missing key returns "", the same as when no preferences object is returned.
     */
    public String getString(Context context, String key) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            return sharedpreferences.getString(key, "");
        } else {
            return "";
        }
    }

    /**
     * apply() makes the value visible in memory at once and writes it to disk in the background.
     */
    public void setString(Context context, String key, String value) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    /**
     * Removes whatever entry is stored under key in this class's preferences file.
     */
    public void removeButton(Context context, String key) {
        SharedPreferences sharedpreferences = getPreferences(context);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.remove(key);
            editor.apply();
        }
    }

    /**
     * BLE command codes: 1 selfie, 2 music, 3 presentation, 5 activity,
     * 6 bolt control, 7 custom, 0 none.
     */
    public int buttonTypeToBleCommand(ButtonType type) {
        // Several types share code 7, so the mapping cannot be reversed exactly. No type yields 4,
        // and a type not listed returns 0.
        int ret = 0;
        switch (type) {
            case SELFIE:
                ret = 1;
                break;
            case MUSIC:
                ret = 2;
                break;
            case PRESENTATION:
                ret = 3;
                break;
            case CUSTOM:
                ret = 7;
                break;
            case PANIC:
                ret = 7;
                break;
            case ACTIVITY:
                ret = 5;
                break;
            case PLUTO_TRACKER:
                ret = 7;
                break;
            case BOLT_CONTROL:
                ret = 6;
                break;
            case SILVRETTA_TRACKER:
                ret = 7;
                break;
            case BMW_TRACKER:
                ret = 7;
                break;
            case SWAROVSKI_TRACKER:
                ret = 7;
                break;
            case ThirdPartyApp:
                ret = 7;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Code 7 always comes back as CUSTOM, so a PANIC button sent as 7 reads back as CUSTOM. Code
     * 50 gives PLUTO_TRACKER, although buttonTypeToBleCommand never produces it. Unlisted codes,
     * including 0 and 4, give NONE.
     */
    public ButtonType bleCommandToButtonType(int command) {
        ButtonType ret = ButtonType.NONE;
        switch (command) {
            case 1:
                ret = ButtonType.SELFIE;
                break;
            case 2:
                ret = ButtonType.MUSIC;
                break;
            case 3:
                ret = ButtonType.PRESENTATION;
                break;
            case 5:
                ret = ButtonType.ACTIVITY;
                break;
            case 6:
                ret = ButtonType.BOLT_CONTROL;
                break;
            case 7:
                ret = ButtonType.CUSTOM;
                break;
            case 50:
                ret = ButtonType.PLUTO_TRACKER;
            default:
                break;
        }
        return ret;
    }

    /**
     * The bounds mix inclusive and exclusive tests: 101–105 is music, 201–202 selfie, 301–303
     * presentation, 401–403 activity, and 1001–1003 panic. Bolt actions lie strictly between the
     * two Bolt constants. For example, 202 gives SELFIE, while 203 matches none of these and gives
     * NONE.
     */
    public ButtonType getButtonTypeByAction(int action) {
        ButtonType ret = ButtonType.NONE;
        if (action >= 101 && action <= 105) {
            ret = ButtonType.MUSIC;
        } else if (action > 200 && action < 203) {
            ret = ButtonType.SELFIE;
        } else if (action > 300 && action < 304) {
            ret = ButtonType.PRESENTATION;
        } else if (action >= 401 && action <= 403) {
            // Inside the 401–403 band only TAG_ACTIVITY becomes ACTIVITY_TAGGING; the other two
            // values become ACTIVITY.
            ret = (action == Action.ActivityTracker.TAG_ACTIVITY) ? ButtonType.ACTIVITY_TAGGING : ButtonType.ACTIVITY;
        } else if (action > Action.Bolt.BOLT_START_ACTION && action < Action.Bolt.BOLT_END_ACTION) {
            ret = ButtonType.BOLT_CONTROL;
        } else if (action >= 1001 && action <= 1003) {
            ret = ButtonType.PANIC;
        }
        return ret;
    }

    public CustomModeEnum.KeyCode getCustomModeKeyCodeByAction(int action) {
        // Any action not matched below, as well as several that are matched, returns
        // MEDIA_VOLUME_UP_OR_SELFIE.
        CustomModeEnum.KeyCode ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
        switch (action) {
            // Music Action
            case Action.Music.PLAY:
                ret = CustomModeEnum.KeyCode.MEDIA_PLAY_PAUSE;
                break;
            case Action.Music.NEXT:
                ret = CustomModeEnum.KeyCode.MEDIA_NEXT_SONG;
                break;
            case Action.Music.PREVIOUS:
                ret = CustomModeEnum.KeyCode.MEDIA_PREVIOUS_SONG;
                break;
            case Action.Music.VOLUMN_UP:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
                break;
            case Action.Music.VOLUMN_DOWN:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_DOWN;
                break;

            // Selfie Action
            case Action.Selfie.TAKE_ONE:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
                break;
            case Action.Selfie.TAKE_BURST:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
                break;

            // Presentation Action
            case Action.Presenter.NEXT:
                ret = CustomModeEnum.KeyCode.KB_KEY_RIGHT;
                break;
            case Action.Presenter.PREVIOUS:
                ret = CustomModeEnum.KeyCode.KB_KEY_LEFT;
                break;
            case Action.Presenter.BLACKOUT:
                ret = CustomModeEnum.KeyCode.KB_B;
                break;

            // Activity tagging has no key code
            case Action.ActivityTracker.TAG_ACTIVITY:
                // Callers must handle null for 402; it is the only case that gives no key code.
                ret = null;
                break;
            case Action.Apps.RING_MY_PHONE:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
                break;
            // Bolt_control Action
            case Action.Bolt.CHANGE_BRIGHTNESS:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
                break;
            default:
                ret = CustomModeEnum.KeyCode.MEDIA_VOLUME_UP_OR_SELFIE;
        }
        return ret;
    }

    /**
     *
     * @param type Button Type
     * @return color resource id (ex: R.color.mode_activity_tracker)
     */
    public int getActionBarColorByType(ButtonType type) {
        int ret = R.color.black;
        switch (type) {
            case SELFIE:
                break;
            case MUSIC:
                break;
            case PRESENTATION:
                break;
            case ACTIVITY:
                ret = R.color.mode_activity_tracker;
                break;

            case PLUTO_TRACKER:
                ret = R.color.mode_activity_tracker;
                break;
            case BOLT_CONTROL:
                ret = R.color.mode_bolt_control;
                break;
            case CUSTOM:
                ret = R.color.mode_custom;
                break;
            case SILVRETTA_TRACKER:
                break;
            case BMW_TRACKER:
                ret = R.color.mode_activity_tracker;
                break;
            case PANIC:
                ret = R.color.mode_panic;
                break;
            case SWAROVSKI_TRACKER:
                ret = R.color.mode_activity_tracker;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     *
     * @param type Button Type
     * @return color resource id (ex: R.color.mode_activity_tracker)
     */
    public int getActionBarColorByType(int type) {
        // Converts with ButtonType.fromInt and uses the same table as the enum version.
        return getActionBarColorByType(ButtonType.fromInt(type));
    }

    /**
     * Returns resolved colour values from Resources rather than ids. Unlike
     * getActionBarColorByType, selfie, music and presentation get their own colours, and unlisted
     * types get the music colour.
     */
    public static int getColorByType(Context context, ButtonType type) {
        Resources res = context.getResources();
        int ret;
        switch (type) {
            case SELFIE:
                ret = res.getColor(R.color.mode_selfie);
                break;
            case MUSIC:
                ret = res.getColor(R.color.mode_music);
                break;
            case PRESENTATION:
                ret = res.getColor(R.color.mode_preso_clicker);
                break;
            case ACTIVITY:
                ret = res.getColor(R.color.mode_activity_tracker);
                break;
            case PLUTO_TRACKER:
                ret = res.getColor(R.color.mode_activity_tracker);
                break;
            case BOLT_CONTROL:
                ret = res.getColor(R.color.mode_bolt_control);
                break;
            case CUSTOM:
                ret = res.getColor(R.color.mode_custom);
                break;
            case PANIC:
                ret = res.getColor(R.color.mode_panic);
                break;
            default:
                ret = res.getColor(R.color.mode_music);
                break;
        }
        return ret;
    }

    /**
     *
     * @param type Button Type
     * @return background resource id (ex: R.drawable.mode_custom_gradiant)
     */
    public int getBackgroundGradiantByType(ButtonType type) {
        // The result is a drawable id for the gradient types and the id of R.color.black
        // otherwise, so callers must accept either as a background resource. PANIC has no gradient
        // here, even though it has an action bar colour.
        int ret = R.color.black;
        switch (type) {
            case SELFIE:
                break;
            case MUSIC:
                break;
            case PRESENTATION:
                break;
            case ACTIVITY:
                ret = R.drawable.mode_activity_tracker_gradiant;
                break;

            case PLUTO_TRACKER:
                ret = R.drawable.mode_activity_tracker_gradiant;
                break;
            case BOLT_CONTROL:
                ret = R.drawable.mode_bolt_control_gradiant;
                break;
            case CUSTOM:
                ret = R.drawable.mode_custom_gradiant;
                break;
            case SILVRETTA_TRACKER:
                break;
            case BMW_TRACKER:
                ret = R.drawable.mode_activity_tracker_gradiant;
                break;
            case SWAROVSKI_TRACKER:
                ret = R.drawable.mode_activity_tracker_gradiant;
                break;
            case PANIC:
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     *
     * @param type Button Type
     * @return background resource id (ex: R.drawable.mode_custom_gradiant)
     */
    public int getBackgroundGradiantByType(int type) {
        // Converts with ButtonType.fromInt before the same lookup.
        return getBackgroundGradiantByType(ButtonType.fromInt(type));
    }

    /**
     *
     * @param serial
     * @return isTracker
     */
    public boolean isActivityTracker(String serial) {
        // Opens a new data source on each call; a serial with no stored button returns false.
        ButtonsDataSource source = new ButtonsDataSource(context);
        Button button = source.getButtonBySerial(serial);
        return button != null ? button.isActivityTracker() : false;
    }

    /**
     * Create callback interface.
     */
    public interface Callback {
        /**
         * On the service path this runs on whatever thread delivers the ResultReceiver result,
         * because the receiver has no Handler. On the offline path it runs on the thread that
         * called sendCommand.
         */
        public void onReceiveResponse(ButtonApiResponse response);
    }

    /**
     * Create a ButtonResource class.
     */
    public final class ButtonResource {

        /**
         * The two ints are drawable resource ids; otaIcon is sometimes the same drawable as
         * background.
         */
        public final int background;
        public final int otaIcon;
        public final String name;

        public ButtonResource(int background, int otaIcon, String name) {
            this.background = background;
            this.otaIcon = otaIcon;
            this.name = name;
        }

    }

    /**
     * for handling response from service api access
     */
    @SuppressLint("ParcelCreator")
    public final class ServiceResultReceiver extends ResultReceiver {

        public ServiceResultReceiver() {
            // With a null Handler, onReceiveResult is called directly on the delivering thread
            // instead of being posted to a looper.
            super(null);
        }

        @DebugLog
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // A missing or UNKNOWN command is only logged, and processing goes on with that value
            // passed to LocalDbUtil.onStopCommand.
            Command command = (Command) resultData.get("command");
            if (command == null || command.equals(Command.UNKNOWN)) {
                Log.e(TAG, "Error inside " + TAG + ".onReceiveResult - Unhandled command");
            }

            ButtonApiResponse response = (ButtonApiResponse) resultData.getSerializable("service_response");
            // When the bundle holds no response, nothing is stored or notified, and the request's
            // pending entry stays in the map.
            if (response == null) {
                Log.e(TAG, "Error inside " + TAG + ".onReceiveResult - Unhandled response");
            } else {
                // update local db with the response
                LocalDbUtil.onStopCommand(context, command, response);
                notifyListeners(response);
            }
        }
    }

}
