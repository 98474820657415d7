/*
 * Looks up, saves and removes a button's gesture-to-action mappings, keyed by button serial, and
 * drives the command broadcasts that push those mappings. It is a single shared instance.
 * updateMappingWithGesture stores the request in fields, registers a receiver and broadcasts a
 * MAPPINGS command. When the matching DONE event arrives, onButtonEvent writes the database, sends
 * the full mapping list (linking the button first when it has no id), reports through
 * SetMappingCallback and recomputes the share-location setting. Because the request lives in
 * single fields, each update should get its DONE event before the next update starts. The other
 * public methods are read-only lookups that translate stream codes and sync tasks.
 */
package com.evlaria.link.enums;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.ble.shine.ActionID;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.MappingDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.Constant;
import com.evlaria.link.utils.ServiceStreamingUtil;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcels;

public class MappingUtil {

    private static final String              TAG                = MappingUtil.class.getSimpleName();
    /**
     * Created lazily on first use and keeps the Context it was first given.
     */
    private static MappingUtil               mInstance;
    /**
     * Request state for the update in progress: updateMappingWithGesture writes it, and
     * onButtonEvent and saveMappingToDB read it.
     */
    private String                           serial;
    private String                           action;
    private Mapping                          currentMapping;

    private SetMappingCallback               callback;
    private Context                          mContext;

    private Gesture                          gesture;

    /**
     * Unwraps the Parceler-wrapped ButtonEvent from the "event" extra. It is registered only while
     * an update is waiting and is unregistered once the matching event has been handled.
     */
    private BroadcastReceiver                messageReceiver    = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            ButtonEvent buttonEvent = (ButtonEvent) Parcels.unwrap(intent.getParcelableExtra("event"));
            onButtonEvent(buttonEvent);
        }
    };

    private MappingUtil(Context context) {
        this.mContext = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Once the instance
     * exists, the context argument is ignored.
     */
    public static synchronized MappingUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MappingUtil(context);
        }
        return mInstance;
    }

    /**
     * Turns a stream event code into a Gesture ordinal, so 20 becomes DOUBLE_PRESS.ordinal(). An
     * unlisted code leaves -1, which equals no ordinal, so the lookup returns null.
     */
    public Mapping getMappingByButtonStreamingCode(String serial, int streamEventCode) {
        int gesture = -1;
        switch (streamEventCode) {
            case 19:
                gesture = Gesture.SINGLE_PRESS.ordinal();
                break;
            case 20:
                gesture = Gesture.DOUBLE_PRESS.ordinal();
                break;
            case 21:
                gesture = Gesture.TRIPLE_PRESS.ordinal();
                break;
            case 12:
                gesture = Gesture.LONG_PRESS.ordinal();
                break;
            case 22:
                gesture = Gesture.DOUBLE_LONG_PRESS.ordinal();
                break;
        }
        return getMappingByGesture(serial, gesture);
    }

    /**
     * Returns the button's first mapping whose gesture ordinal matches. It returns null when the
     * serial has no button or no mapping matches.
     */
    public Mapping getMappingByGesture(String serial, int gesture) {
        ButtonsDataSource mButtonDS = new ButtonsDataSource(mContext);
        if (mButtonDS.getButtonBySerial(serial) != null) {
            List<Mapping> listMapping = mButtonDS.getButtonBySerial(serial).getMappings();
            for (Mapping mapping : listMapping) {
                if (mapping.getGesture().ordinal() == gesture) {
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first mapping that binds TIME_PROGRESS to SINGLE_PRESS, or null if there is
     * none.
     */
    public Mapping getTimeProgressMapping(String serial) {
        MappingDataSource mMappingDS = new MappingDataSource(mContext);
        List<Mapping> mappingList = mMappingDS.getMappingsByButtonSerial(serial);
        Mapping timeProgressMapping = null;
        for (Mapping mapping : mappingList) {
            if (mapping.getAction() == Action.ActivityTracker.TIME_PROGRESS
                    && mapping.getGesture() == Gesture.SINGLE_PRESS) {
                timeProgressMapping = mapping;
                break;
            }
        }
        return timeProgressMapping;
    }

    /**
     * SET_CONNECT_PARAM and ENABLE_CLOCK both map to SET_CONNECTION_PARAMETERS. A null task, or
     * any task not listed (such as SCAN or DONE), yields null.
     */
    public ActionID getActionIdBySyncTask(SyncTask syncTask) {
        ActionID action = null;
        if (syncTask != null) {
            switch (syncTask) {
                case PLAY_ANIMATION:
                    action = ActionID.ANIMATE;
                    break;
                case ACTIVATE:
                    action = ActionID.ACTIVATE;
                    break;
                case GET_CONFIG_PARAM:
                    action = ActionID.GET_CONFIGURATION;
                    break;
                case SET_CONFIG_PARAM:
                    action = ActionID.SET_CONFIGURATION;
                    break;
                case UPDATE_FIRMWARE:
                    action = ActionID.OTA;
                    break;
                case SET_CONNECT_PARAM:
                case ENABLE_CLOCK:
                    action = ActionID.SET_CONNECTION_PARAMETERS;
                    break;
                case GET_CONNECT_PARAM:
                    action = ActionID.GET_CONNECTION_PARAMETERS;
                    break;
                case SET_MODE:
                    action = ActionID.SET_FLASH_BUTTON_MODE;
                    break;
                case SET_MAPPING:
                    action = ActionID.SET_CUSTOM_MODE;
                    break;
                case CLEAR_MAPPING:
                    action = ActionID.UNMAP_ALL_EVENTS;
                    break;
                case SET_PASSCODE:
                    action = ActionID.SET_PASSCODE;
                    break;
                case SET_GROUP_ID:
                    action = ActionID.ADD_GROUP_ID;
                    break;
            }
        }
        return action;
    }

    /**
     * The action string is compared, ignoring case, with "set_mapping" and "unmap". Any other
     * value still sends the command and unregisters the receiver, but writes nothing to the
     * database and calls no callback.
     */
    public void updateMappingWithGesture(Mapping mapping,
                                         Gesture gesture,
                                         String serial,
                                         String action,
                                         SetMappingCallback callback) {
        this.callback = callback;
        this.action = action;
        this.serial = serial;
        this.gesture = gesture;
        currentMapping = mapping;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evlaria.link.event");
        // The receiver is registered before the command is broadcast so that the DONE reply cannot
        // arrive unheard. Only senders holding the internal permission can reach it.
        mContext.registerReceiver(messageReceiver, intentFilter, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        doSetMapping(mapping, gesture, serial);
    }

    /**
     * When mapping is null, as in an unmap, the gesture is sent in its place. The "service" flag
     * is true only when the mapping's action is a streaming action.
     */
    public void doSetMapping(Mapping mapping, Gesture gesture, String serial) {
        Log.d(TAG, "doSetMapping() called with: " + "mapping = [" + mapping + "], gesture = [" + gesture + "], serial = [" + serial + "]");
        Intent intent = new Intent();
        intent.putExtra("command", Command.MAPPINGS);
        intent.putExtra("serial_number", serial);
        if (mapping != null) {
            intent.putExtra("mappings", mapping);
        } else {
            intent.putExtra("gesture", gesture);
        }
        intent.setAction("com.evlaria.link.message.command");
        intent.putExtra("service", mapping != null ? ServiceStreamingUtil.isStreamingAction(mapping.getAction()) : false);
        mContext.sendBroadcast(intent);
    }

    @DebugLog
    private void onButtonEvent(ButtonEvent event) {
        // Events for another serial, an unfinished task or another command are ignored, and the
        // receiver stays registered until a match arrives.
        if (event.getSerial().equals(serial) && event.getTask() == SyncTask.DONE
            && event.getCommand() == Command.MAPPINGS) {
            Log.d(TAG, "onButtonEvent: " + event.isSuccess());
            if (event.isSuccess()) {
                // Saving first means the mapping list read below already contains this change.
                saveMappingToDB();
                // The mapping flow checked the database before this save, so a first mapping that
                // needs streaming asks the service to stream now.
                if (currentMapping != null && ServiceStreamingUtil.isStreamingAction(currentMapping.getAction())) {
                    Intent startStreaming = new Intent("com.evlaria.link.message.command");
                    startStreaming.putExtra("command", Command.START_STREAMING);
                    startStreaming.putExtra("serial_number", serial);
                    mContext.sendBroadcast(startStreaming);
                }

                MappingDataSource mMappingDS = new MappingDataSource(mContext);
                final List<Mapping> listMapping = mMappingDS.getMappingsByButtonSerial(serial);

                ButtonsDataSource mButtonDS = new ButtonsDataSource(mContext);
                final Button button = mButtonDS.getButtonBySerial(event.getSerial());

                final Bundle bundle = new Bundle();
                // Without a stored button there is no mode or id to send, so the update is
                // reported as failed.
                if (button == null) {
                    Log.d("MappingUtil", "onButtonEvent - button==null");
                    if (callback != null) {
                        callback.onSetMappingFail();
                    }
                    return;
                } else {
                    bundle.putInt("mode", button.getMode().getValue());
                }

                bundle.putString("serial_number", serial);

                bundle.putBoolean("is_activity_tracker_enabled", button.isActivityTracker());
                bundle.putString("firmware_version", button.getFirmwareVer());

                // By operator precedence this reads (button != null && id == null) ||
                // id.isEmpty(). Since button is non-null here, it is true when the id is null or
                // empty.
                if (button != null && button.getButtonId() == null || button.getButtonId().isEmpty()) {
                    bundle.putInt("gesture", gesture.ordinal());
                    // A button without an id is linked first. The full mapping list is sent only
                    // when the LINK response code is 1000.
                    ButtonUtil.getInstance(mContext)
                              .sendCommand(Command.LINK, bundle, new ButtonUtil.Callback() {
                                  @Override
                                  public void onReceiveResponse(ButtonApiResponse apiResponse) {
                                      if (apiResponse.getCode() == 1000) {
                                          Log.d("MappingUtil", "link new button with mapping extra info " + button.getExtraInfoString());
                                          bundle.putParcelableArrayList("mappings", (ArrayList) listMapping);
                                          bundle.putInt("gesture", gesture.ordinal());
                                          ButtonUtil.getInstance(mContext)
                                                    .sendCommand(Command.MAPPINGS, bundle);
                                      }
                                  }
                              });
                } else {
                    // A button that already has an id gets the full mapping list straight away.
                    bundle.putParcelableArrayList("mappings", (ArrayList) listMapping);
                    bundle.putInt("gesture", gesture.ordinal());
                    ButtonUtil.getInstance(mContext)
                              .sendCommand(Command.MAPPINGS, bundle);
                }

                // These callbacks fire as soon as the commands are sent, without waiting for the
                // LINK response.
                if (action.equalsIgnoreCase("set_mapping")) {
                    if (callback != null) {
                        callback.onSetMappingSuccess();
                    }
                    recheckShareLocationWithMapping();
                } else if (action.equalsIgnoreCase("unmap")) {
                    if (callback != null) {
                        callback.onUnmapSuccess();
                    }
                    recheckShareLocationWithMapping();
                }
            } else {
                if (callback != null) {
                    callback.onSetMappingFail();
                }

            }
            // Any exception from unregistering is caught and logged, so the event handling still
            // finishes.
            try {
                mContext.unregisterReceiver(messageReceiver);
            } catch (Exception e) {
                Log.e("MappingUtil", "Error when unregister receiver");
            }
        }
    }

    /**
     * Sets enable_share_location to true if any PANIC-mode button has a SHARE_LOCATION mapping,
     * stopping at the first hit, and to false otherwise. Either way the config is written and
     * exactly one ENABLE_SHARE_LOCATION broadcast carries the same value.
     */
    private void recheckShareLocationWithMapping() {
        ButtonsDataSource buttonDS = new ButtonsDataSource(mContext);
        List<Button> listButton = buttonDS.getAllButtons();
        if (listButton != null) {
            for (Button button : listButton) {
                if (button.getMode().getValue() == ButtonType.PANIC.getValue()) {
                    MappingDataSource mappingDS = new MappingDataSource(mContext);
                    List<Mapping> listMapping = mappingDS.getMappingsByButtonSerial(button.getSerialNum());
                    if (listMapping != null) {
                        int len = listMapping.size();
                        for (int i = 0; i < len; i++) {
                            if (listMapping.get(i)
                                           .getAction() == Action.Panic.SHARE_LOCATION) {
                                ConfigDataSource configDS = new ConfigDataSource(mContext);
                                configDS.update("enable_share_location", "true");

                                Intent intent = new Intent();
                                intent.setAction("com.evlaria.link.message.command");
                                intent.putExtra("command", Command.ENABLE_SHARE_LOCATION);
                                intent.putExtra("enable_share_location", true);
                                mContext.sendBroadcast(intent);
                                return;
                            }
                        }
                    }
                }
            }
        }

        ConfigDataSource configDS = new ConfigDataSource(mContext);
        configDS.update("enable_share_location", "false");

        Intent intent = new Intent();
        intent.setAction("com.evlaria.link.message.command");
        intent.putExtra("command", Command.ENABLE_SHARE_LOCATION);
        intent.putExtra("enable_share_location", false);
        mContext.sendBroadcast(intent);
    }

    /**
     * For "set_mapping", any mapping already on the gesture is deleted before the insert, so a
     * button keeps at most one mapping per gesture from this path. For "unmap", the gesture's
     * mapping is deleted. A missing button is only logged.
     */
    private void saveMappingToDB() {
        ButtonsDataSource mButtonDS = new ButtonsDataSource(mContext);
        Button button = mButtonDS.getButtonBySerial(serial);
        MappingDataSource mMappingDS = new MappingDataSource(mContext);
        if (button == null) {
            Log.e("MappingUtil", "Button is null, error when save mapping");
        } else {
            if (action.equalsIgnoreCase("set_mapping")) {
                Mapping oldMapping = getMappingByGesture(serial, gesture.ordinal());
                if (oldMapping != null) {
                    mMappingDS.deleteByGesture(button.getId(), gesture.ordinal());
                }
                mMappingDS.insert(currentMapping, button.getId());
                Log.d("MappingUtil", "mapping inserted");
            } else if (action.equalsIgnoreCase("unmap")) {
                mMappingDS.deleteByGesture(button.getId(), gesture.ordinal());
            }
        }
    }

    /**
     * Collects the distinct "macAddress" values in the "bolts" array of each CHANGE_BRIGHTNESS
     * mapping's extra info. The set drops duplicates. A parse error ends the whole loop, and the
     * addresses gathered so far are returned.
     */
    public HashSet<String> getAllBoltMacAddressInfo(String serial) {
        MappingDataSource mMappingDS = new MappingDataSource(mContext);
        List<Mapping> listAllMapping = mMappingDS.getMappingsByButtonSerial(serial);
        HashSet<String> listMacAddress = new HashSet<String>();
        try {
            for (Mapping mapping : listAllMapping) {
                if (mapping.getAction() == Action.Bolt.CHANGE_BRIGHTNESS) {
                    JSONObject mappingInfo = new JSONObject(mapping.getExtraInfo());
                    if (mappingInfo.has("bolts")) {
                        JSONArray listBoltInfo = mappingInfo.getJSONArray("bolts");
                        for (int i = 0; i < listBoltInfo.length(); i++) {
                            JSONObject macAddressInfo = listBoltInfo.getJSONObject(i);
                            if (macAddressInfo.has("macAddress")) {
                                listMacAddress.add(macAddressInfo.getString("macAddress"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d("MappingUtil", "Error when parse mapping to json");
        }
        return listMacAddress;
    }

    /**
     * onButtonEvent calls the success or unmap method according to the action. It calls the fail
     * method when the event reports failure or the button is missing.
     */
    public interface SetMappingCallback {
        void onSetMappingSuccess();

        void onUnmapSuccess();

        void onSetMappingFail();
    }
}
