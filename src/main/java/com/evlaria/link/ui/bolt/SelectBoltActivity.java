/*
 * Lets the user choose which nearby bolts are linked to the button given by serial, then writes
 * that choice to the bolts, the button and its mappings. The activity binds to BoltService and
 * talks to it only through Messenger messages: connection reports, already-linked bolts and
 * per-bolt task results arrive in IncomingHandler and update the connected and connecting lists
 * behind two list views. On save, each affected bolt gets a task in pendingTasks, and dequeue
 * sends one SET_GROUP command at a time. When the queue is empty, the group id and passcode are
 * written to the button, and a SET_BOLT_PARAMS success broadcast triggers doUpdateToServer. The
 * mappings built there go out through ButtonUtil, or through MappingUtil in custom mode. Bolts
 * that need firmware first go through UpdateBoltFirmwareActivity, and the state field decides how
 * the rebinding after that screen continues.
 */
package com.evlaria.link.ui.bolt;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;
import com.evlaria.link.adapters.BoltDeviceAdapter;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.BoltObject;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.BoltCommand;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.manager.BoltProfile;
import com.evlaria.link.models.BoltEvent;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.services.BoltService;
import com.evlaria.link.ui.BaseActivity;
import com.evlaria.link.ui.DetailButtonActivity;
import com.evlaria.link.ui.IntroActivity;
import com.evlaria.link.utils.BoltUtil;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.Constant;
import com.evlaria.link.utils.DeviceCheckerUtils;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements both callbacks so that ButtonUtil command replies reach onReceiveResponse and
 * MappingUtil results reach onSetMappingSuccess or onSetMappingFail.
 */
public class SelectBoltActivity extends BaseActivity
        implements ButtonUtil.Callback, MappingUtil.SetMappingCallback {
    private static final String TAG = SelectBoltActivity.class.getSimpleName();

    /**
     * Caps the height that setListViewHeight gives a list at three rows; further rows scroll
     * inside the list view.
     */
    private static final int MAX_ROWS_NUMBER = 3;
    /**
     * Request code for the firmware update screen, matched in onActivityResult.
     */
    public static final int REQUEST_UPDATE_FW = 1000;

    /**
     * Result codes the firmware update screen may return: ALL_UPDATED resumes the pending settings
     * writes, while UPDATE_FAILED goes back to scanning and shows an error dialog.
     */
    public static final int RESPONSE_ALL_UPDATED = 2001;
    public static final int RESPONSE_UPDATE_FAILED = 2002;

    /**
     * Keys into the saved instance state bundle; KEEP_CONNECTION also names the flag sent to the
     * service in the UNREGISTER message.
     */
    private static final String PENDING_TASKS = "pendingTasks";
    private static final String KEEP_CONNECTION = "keepConnection";

    /**
     * Converted to bytes for the button in saveConfigToButton, and set on every bolt being linked
     * and copied into the custom-mode extra info.
     */
    private String passCode = "01010101010101010101010101010101";

    // use a set to check if there is any changes target for saving action
    private HashSet<String> selectedDevices;
    /**
     * Lowercase MAC addresses of bolts the service reported through INIT_BOLT as already linked to
     * this button; compared with selectedDevices to decide whether saving is needed and which
     * bolts must be unlinked.
     */
    private HashSet<String> previousSelectedDevices;
    /**
     * Already-linked bolts from INIT_BOLT, each marked selected; doUpdateToServer uses them to
     * keep mappings for linked bolts that are not connected right now.
     */
    private CopyOnWriteArrayList<BoltObject> boltDevices;
    /**
     * Rows of the two list views; copy-on-write iterators walk a snapshot, so the loops in this
     * class are not disturbed by adds and removes made while they run.
     */
    private CopyOnWriteArrayList<BoltObject> connectedDevices;
    private CopyOnWriteArrayList<BoltObject> connectingDevices;
    private ListView lvConnectedDevices;
    private ListView lvConnectingDevices;
    /**
     * Zero means not yet known; taken from the first INIT_BOLT bolt, or generated by BoltUtil on
     * the first save.
     */
    private int groupId;
    private String serial;
    private TextView tvTitle;

    private View vConnectingDevicesHolder;

    private View vConnectedDevicesHolder;

    /**
     * Custom mode edits a single gesture-to-action mapping instead of the whole button; the action
     * bar colour extra is a colour resource id and defaults to -1.
     */
    private boolean isCustomMode;
    private int customModeGesture;
    private int customModeAction;
    private int customModeActionBarColor;
    /**
     * Given as replyTo in every outgoing message so the service's replies come back to
     * IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    private boolean isBound;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected.
     */
    private Messenger service = null;

    /**
     * Lowercase MAC to the task still owed to that bolt; saved across recreation and drained one
     * entry at a time by dequeue.
     */
    private HashMap<String, BoltProfile.Task> pendingTasks;

    /**
     * True only while the firmware update screen is open; it is sent with UNREGISTER and stops
     * onServiceConnected from re-initialising and rescanning.
     */
    private boolean keepBoltConnection = false;

    private TextView desctiptionSelectBoltTv;

    /**
     * SCAN makes the next service connection start a fresh scan, UPDATE_BOLT_SETTINGS makes it
     * resume the pending settings writes after a firmware update, and NONE does neither.
     */
    private enum State {
        NONE,
        SCAN,
        UPDATE_BOLT_SETTINGS
    }

    private State state = State.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_select_bolt);

        // A fresh start reads everything from the intent and asks for a scan; a recreated activity
        // takes serial, pending tasks, the keep flag and state from the bundle but still reads the
        // mode extras from the intent.
        if (savedInstanceState == null) {
            serial = getIntent().getStringExtra("serial_number");
            isCustomMode = getIntent().getBooleanExtra("custom", false);
            customModeGesture = getIntent().getIntExtra("gesture", 0);
            customModeActionBarColor = getIntent()
                    .getIntExtra("action_bar_color", -1);
            customModeAction = getIntent().getIntExtra("action", -1);
            state = State.SCAN;
        } else {
            serial = savedInstanceState.getString("serial_number", "");
            isCustomMode = getIntent().getBooleanExtra("custom", false);
            // Unchecked cast of the HashMap that onSaveInstanceState stored under PENDING_TASKS.
            pendingTasks = (HashMap<String, BoltProfile.Task>)savedInstanceState.getSerializable(PENDING_TASKS);
            customModeGesture = getIntent().getIntExtra("gesture", 0);
            customModeActionBarColor = getIntent().getIntExtra("action_bar_color", -1);
            customModeAction = getIntent().getIntExtra("action", -1);
            keepBoltConnection = savedInstanceState.getBoolean(KEEP_CONNECTION);
            state = (State) savedInstanceState.getSerializable("state");
        }

        // custom title for action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            View customTitleView = getLayoutInflater().inflate(R.layout.title_view, null);
            tvTitle = (TextView) customTitleView.findViewById(R.id.actionbar_title);
            tvTitle.setText(getTitle());
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            actionBar.setCustomView(customTitleView, layoutParams);

            // Any non-positive colour id, including the -1 default, falls back to the bolt control
            // colour.
            if (customModeActionBarColor > 0) {
                actionBar.setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(customModeActionBarColor)));
            } else {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mode_bolt_control)));
            }
        }

        previousSelectedDevices = new HashSet<String>();
        connectedDevices = new CopyOnWriteArrayList<BoltObject>();
        connectingDevices = new CopyOnWriteArrayList<BoltObject>();
        boltDevices = new CopyOnWriteArrayList<BoltObject>();
        selectedDevices = new HashSet<String>();
        // Only created here when no map was restored, so restored tasks survive recreation.
        if (pendingTasks == null) {
            pendingTasks = new HashMap<>();
        }

        vConnectedDevicesHolder = findViewById(R.id.activity_select_bolt_connected_devices);
        vConnectingDevicesHolder = findViewById(R.id.activity_select_bolt_connecting_devices);

        lvConnectedDevices = (ListView) findViewById(R.id.activity_select_bolt_list_connected_devices);

        desctiptionSelectBoltTv = (TextView) findViewById(R.id.activity_select_bolt_description);

        // With a serial, the description is formatted with the device name prefix and two literal
        // percent signs; without one, the plain text is used.
        if (serial != null && !TextUtils.isEmpty(serial)) {
            String prefix = DeviceCheckerUtils.getInstance(this).getDeviceName(serial);
            final String lightsLeft = "%";
            final String lightsRight = "%";
            desctiptionSelectBoltTv.setText(getResources()
                    .getString(R.string.description_select_bolts_pluto, prefix, lightsLeft,
                            lightsRight));
        } else {
            desctiptionSelectBoltTv.setText(getResources().getString(R.string.description_select_bolts));
        }


        View emptyListView = findViewById(android.R.id.empty);
        lvConnectedDevices.setEmptyView(emptyListView);
        // A tap flips the bolt's selection, mirrors it in selectedDevices under the lowercase MAC,
        // asks the service to BLINK that bolt and rebuilds the menu so the Save/Skip item follows
        // needSaving.
        lvConnectedDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes connectedDevices directly because the adapter of this list
                // is built on that same list.
                BoltObject device = connectedDevices.get(position);
                if (device != null) {
                    device.setSelected(!device.isSelected());
                    BoltDeviceAdapter adapter = (BoltDeviceAdapter) lvConnectedDevices
                            .getAdapter();
                    adapter.notifyDataSetChanged();
                    if (device.isSelected()) {
                        selectedDevices.add(device.getMacAddress().toLowerCase());
                    } else {
                        selectedDevices.remove(device.getMacAddress().toLowerCase());
                    }

                    Bundle data = new Bundle();
                    data.putString("macAddress", device.getMacAddress());
                    sendMessage(BoltCommand.BLINK.ordinal(), data);
                    invalidateOptionsMenu();
                }
            }
        });
        lvConnectingDevices = (ListView) findViewById(R.id.activity_select_bolt_list_connecting_devices);

        // nothing to do without a serial
        if (TextUtils.isEmpty(serial)) {
            // The activity finishes when no serial number came from the intent or the saved state.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only what onCreate restores from the bundle; mode and colour are read from the
        // intent again.
        outState.putString("serial_number", serial);
        outState.putSerializable(PENDING_TASKS, pendingTasks);
        outState.putBoolean(KEEP_CONNECTION, keepBoltConnection);
        outState.putSerializable("state", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every command carries replyTo so the service can answer. When the service is not bound,
     * service is null and the exception from send is caught and logged, so the message is dropped.
     */
    private void sendMessage(int what, Bundle data) {
        try {
            Message msg = Message.obtain(null, what);
            msg.replyTo = messenger;
            msg.setData(data);
            service.send(msg);
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".sendMessage(" + what +
                    ", " + data + ") - e=" + e);
        }
    }

    /**
     * Refreshes both lists before asking the service to scan.
     */
    private void startScan() {
        onDeviceListChanged();
        sendMessage(BoltCommand.START_SCAN.ordinal(), null);
    }

    private void stopScan() {
        sendMessage(BoltCommand.STOP_SCAN.ordinal(), null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView spinnerLoading = (ImageView) findViewById(R.id.activity_select_bolt_spinner);

        // Pivot type 1 is Animation.RELATIVE_TO_SELF with 0.5 on each axis, so the spinner turns 0
        // to 350 degrees around its own centre every 700 ms and repeats without end.
        RotateAnimation anim = new RotateAnimation(0f, 350f, 1, 0.5f, 1, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(700);
        anim.setRepeatCount(Animation.INFINITE);
        spinnerLoading.startAnimation(anim);

        // Unless resuming after a firmware update, the lists are emptied and refilled from the
        // service's fresh connection reports. After an update they are kept, so the pending tasks
        // can still find their bolts.
        if (state != State.UPDATE_BOLT_SETTINGS) {
            connectedDevices.clear();
            connectingDevices.clear();
            onDeviceListChanged();
        }
        // Binds on every resume; onPause unbinds, so the service link lives only while the screen
        // is in the foreground.
        doBindService();


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evlaria.link.event");
        // Passing a broadcaster permission means only senders holding
        // INTERNAL_BROADCAST_PERMISSION can reach these receivers.
        registerReceiver(mEventReceiver, filter, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        IntentFilter errorFilter = new IntentFilter();
        errorFilter.addAction("com.evlaria.link.event.error");
        registerReceiver(mButtonErrorReceiver, errorFilter, Constant.INTERNAL_BROADCAST_PERMISSION, null);

        // The loading dialog is left up only while the firmware screen flow is active, or while a
        // SET_BOLT_PARAMS request for this serial is still pending and something is selected.
        // Otherwise it is dismissed, and errors from buttonService are ignored.
        if (!TextUtils.isEmpty(serial)) {
            // if store to local db, not sync to server, no need show waiting dialog
            if (!keepBoltConnection) {
                try {
                    if (!buttonService.hasPendingRequest(Command.SET_BOLT_PARAMS.name(), serial)) {
                        DialogUtils.dismissLoadingDialog();
                    } else {
                        if (selectedDevices.size() == 0) {
                            DialogUtils.dismissLoadingDialog();
                        }
                    }
                } catch (Exception e) {

                }
            }

        } else {
            DialogUtils.dismissLoadingDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: stops the scan, unregisters from the service and drops any pending
        // SET_BOLT_PARAMS request. The calls share one try, so an exception from an earlier call
        // skips the later ones.
        stopScan();
        doUnbindService();

        try {
            unregisterReceiver(mEventReceiver);
            unregisterReceiver(mButtonErrorReceiver);
            buttonService.cancel(serial, Command.SET_BOLT_PARAMS.name());
        } catch (Exception e) {

        }

    }

    /**
     * Called from the service handler and from UI callbacks; each runnable is posted to the UI
     * thread and the whole refresh is skipped once the activity is finishing or destroyed.
     * Adapters are created on the first call and afterwards just handed the list again and
     * notified.
     */
    private void onDeviceListChanged() {

        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BoltDeviceAdapter connectedBoltAdapter = (BoltDeviceAdapter) lvConnectedDevices
                            .getAdapter();
                    if (connectedBoltAdapter == null) {
                        connectedBoltAdapter = new BoltDeviceAdapter(connectedDevices, true);
                        lvConnectedDevices.setAdapter(connectedBoltAdapter);
                    } else {
                        connectedBoltAdapter.setBoltDevices(connectedDevices);
                        connectedBoltAdapter.notifyDataSetChanged();
                    }
                    // The connected section is shown and resized only when it has rows.
                    if (connectedDevices.size() > 0) {
                        vConnectedDevicesHolder.setVisibility(View.VISIBLE);
                        setListViewHeight(lvConnectedDevices);
                    } else {
                        vConnectedDevicesHolder.setVisibility(View.GONE);
                    }
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BoltDeviceAdapter connectingBoltAdapter = (BoltDeviceAdapter)lvConnectingDevices.getAdapter();
                    if (connectingBoltAdapter == null) {
                        connectingBoltAdapter = new BoltDeviceAdapter(connectingDevices, false);
                        lvConnectingDevices.setAdapter(connectingBoltAdapter);
                    } else {
                        connectingBoltAdapter.setBoltDevices(connectingDevices);
                        connectingBoltAdapter.notifyDataSetChanged();
                    }
                    // With no connecting bolts, the connected section is forced visible even when
                    // empty, so its empty view can show.
                    if (connectingDevices.size() > 0) {
                        vConnectingDevicesHolder.setVisibility(View.VISIBLE);
                    } else {
                        vConnectingDevicesHolder.setVisibility(View.GONE);
                        vConnectedDevicesHolder.setVisibility(View.VISIBLE);
                    }
                    // On an empty list setListViewHeight changes nothing, so the old height stays.
                    setListViewHeight(lvConnectingDevices);
                }
            });
        }
    }

    /**
     * Sizes the list to at most MAX_ROWS_NUMBER rows by measuring the first row and assuming every
     * row has that height. For example, five rows of 48 px with 1 px dividers give min(5, 3) = 3,
     * so 3 * 48 + 2 * 1 = 146 px.
     */
    private void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter != null) {

            int numberOfItems = Math.min(adapter.getCount(), MAX_ROWS_NUMBER);

            if (numberOfItems > 0 && adapter.getCount() > 0) {
                View item = adapter.getView(0, null, listView);
                // Zero measure specs are UNSPECIFIED, so the row reports its natural height.
                item.measure(0, 0);
                int totalItemsHeight = item.getMeasuredHeight() * numberOfItems;

                int totalDividersHeight =
                        listView.getDividerHeight() * (numberOfItems - 1);

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalItemsHeight + totalDividersHeight;
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        }
    }

    /**
     * Returns false while nothing is connected. Otherwise, any non-empty selection gives true, and
     * an empty selection gives true only when bolts were linked before. For example, previous {a}
     * and selected {} give 0 != 1, which is true, so unlinking also counts as a change.
     */
    private boolean needSaving() {
        boolean result = false;
        if (connectedDevices.size() > 0) {
            int seletedSize = selectedDevices.size();
            int previousSelectedDeviceSize = previousSelectedDevices.size();
            result = seletedSize > 0;
            if (seletedSize > 0) {
                //Check if newly selected devices are all present in previous selected devices
                result |=
                        !previousSelectedDevices.containsAll(selectedDevices);
            } else {
                result |= seletedSize != previousSelectedDeviceSize;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_bolt, menu);

        // In custom mode the item always reads Save and is enabled only when there is something to
        // save; otherwise it stays enabled and reads Skip or Save.
        MenuItem menuItem = menu.findItem(R.id.action_next);
        if (isCustomMode) {
            menuItem.setTitle(R.string.action_save);

            if (needSaving()) {
                menuItem.setEnabled(true);
            } else {
                menuItem.setEnabled(false);
            }
        } else {
            menuItem.setTitle((!needSaving()) ? R.string.action_skip : R.string.action_save);
        }

        return true;
    }

    private void firmwareUpdateRequired() {
        // Yes marks the connection as kept and opens the update screen for the selected bolts that
        // need it; Not now closes the dialog and rescans. In both cases pendingTasks keeps the
        // entries just built.
        MaterialDialog.ButtonCallback buttonCallback = new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                keepBoltConnection = true;
                Intent intent = new Intent(SelectBoltActivity.this, UpdateBoltFirmwareActivity.class);
                ArrayList<BoltObject> upgradeBolts = new ArrayList<>();
                for (BoltObject bolt : connectedDevices) {
                    // Only bolts that are both selected and flagged as needing an update go to the
                    // update screen.
                    if (bolt.isUpdateRequired() && bolt.isSelected()) {
                        BoltObject boltCopy = new BoltObject(bolt);
                        upgradeBolts.add(boltCopy);
                    }
                }
                intent.putExtra("bolts", upgradeBolts);
                if (isCustomMode) {
                    intent.putExtra("action_bar_color", customModeActionBarColor);
                }
                startActivityForResult(intent, REQUEST_UPDATE_FW);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                startScan();
            }
        };

        DialogUtils
                .dialogUtils(SelectBoltActivity.this, R.string.bolt_firmware_update_description, R.string.bolt_firmware_update_required, R.string.bolt_update,
                        R.string.fragment_music_card_button_not_now, buttonCallback);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Inside " + TAG + ".onActivityResult - requestCode=" + requestCode + ", resultCode=" + resultCode);
        // The keep flag is cleared in every case. ALL_UPDATED sets UPDATE_BOLT_SETTINGS, so the
        // rebinding in the onResume that follows resumes the stored tasks; the other results
        // return to SCAN, and unknown codes leave state unchanged.
        if (requestCode == REQUEST_UPDATE_FW) {
            keepBoltConnection = false;
            if (resultCode == RESPONSE_ALL_UPDATED) {
                state = State.UPDATE_BOLT_SETTINGS;
            } else if (resultCode == RESPONSE_UPDATE_FAILED){
                state = State.SCAN;
                DialogUtils.dialogUtilsNotHeader(this, R.string.error_bolt_update_firmware_failed, R.string.alert_got_it);
            } else if (resultCode == RESULT_CANCELED) {
                state = State.SCAN;
                Log.d(TAG, "User cancelled OAD bolt(s)");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            // With nothing to save, custom mode returns result 99 and the normal flow moves on to
            // the detail screen.
            if (!needSaving()) {
                if (isCustomMode) {
                    setResult(99);
                    finish();
                } else {
                    startDetailActivity();
                }
            } else {
                // A generated group id is kept in the field, so later saves on this screen reuse
                // it.
                if (groupId == 0) {
                    groupId = BoltUtil.generateGroupId(this);
                }

                stopScan();
                // Tasks are rebuilt from scratch for every save.
                pendingTasks.clear();
                boolean updateRequired = false;

                // The MACs from the button's existing mappings join selectedDevices, so they also
                // get SET_GROUP_ID tasks here when their bolts are connected.
                if (isCustomMode) {
                    // in custom mode, add all bolts of the existing mappings to selected
                    HashSet<String> selectedCustomModeBolt = MappingUtil.getInstance(this).getAllBoltMacAddressInfo(serial);
                    Iterator<String> connectedBoltIterator = selectedCustomModeBolt.iterator();
                    while(connectedBoltIterator.hasNext()) {
                        String macAddr = connectedBoltIterator.next();
                        selectedDevices.add(macAddr.toLowerCase());
                    }
                }

                // Each selected bolt that is connected gets the passcode, has its old group id
                // released through BoltUtil and takes the new one. Selected bolts that are not
                // connected get no task.
                for (String addr : selectedDevices) {
                    BoltObject boltObject = findBoltObject(connectedDevices, addr);
                    if (boltObject != null) {
                        updateRequired |= boltObject.isUpdateRequired();
                        boltObject.setPasscode(passCode);
                        BoltUtil.removeGroupId(this, boltObject.getGroupId());
                        boltObject.setGroupId(groupId);
                        pendingTasks.put(addr.toLowerCase(), BoltProfile.Task.SET_GROUP_ID);
                    }
                }

                // Bolts that were linked before and are now deselected, but are still connected,
                // get group 0 and a REMOVE_GROUP_ID task. The cast holds because this class fills
                // connectedDevices only with BoltProfile objects from the service.
                Iterator<String> addrIterator = previousSelectedDevices.iterator();
                while (addrIterator.hasNext()) {
                    String addr = addrIterator.next();
                    if (!selectedDevices.contains(addr.toLowerCase())) {
                        BoltProfile bolt = (BoltProfile) findBoltObject(connectedDevices, addr);
                        if (bolt != null) {
                            bolt.setGroupId(0);
                            pendingTasks.put(addr.toLowerCase(), BoltProfile.Task.REMOVE_GROUP_ID);
                        }
                    }
                }


                // The firmware path keeps the tasks; they resume through UPDATE_BOLT_SETTINGS once
                // the update screen reports success.
                if (updateRequired) {
                    // some selected bolts need a firmware update first
                    firmwareUpdateRequired();
                } else {
                    startUpdateBoltSettings();
                }
            }

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves like Skip and never saves.
            if (isCustomMode) {
                setResult(99);
                finish();
            } else {
                startDetailActivity();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading dialog that stays up until the queue, the button write and the mapping
     * upload finish or fail.
     */
    private void startUpdateBoltSettings() {
        Log.d(TAG, "Start update BoltObject settings - size=" + pendingTasks.size());

        DialogUtils.displayLoadingDialog(this);

        dequeue();
    }

    /**
     * Sends SET_GROUP for whichever key the HashMap iterates first. The service's EVENT reply then
     * reaches onSuccess or onFailed, which calls back here, so only one bolt is written at a time.
     * Both task kinds send the same command with only the MAC. Entries whose bolt has disconnected
     * are dropped by recursion, and with no connected bolts at all the save is abandoned. An empty
     * queue moves on to the button.
     */
    private void dequeue() {
        if (pendingTasks.size() > 0) {
            if (connectedDevices.size() == 0) {
                DialogUtils.dismissLoadingDialog();
                pendingTasks.clear();
                state = State.SCAN;
            } else {
                String address = pendingTasks.keySet().iterator().next();
                BoltObject boltObject = findBoltObject(connectedDevices, address);
                Log.d(TAG, "Inside " + TAG + ".dequeue - boltObject=" + boltObject);
                if (boltObject != null) {
                    Bundle data = new Bundle();
                    data.putString("macAddress", boltObject.getMacAddress());
                    sendMessage(BoltCommand.SET_GROUP.ordinal(), data);
                } else {
                    pendingTasks.remove(address);
                    dequeue();
                }
            }
        } else {
            saveConfigToButton();
        }
    }

    /**
     * Matches case-insensitively because task and selection keys are lowercase while bolt MACs may
     * not be; a null address gives null.
     */
    private BoltObject findBoltObject(CopyOnWriteArrayList<BoltObject> deviceList, String address) {
        if (address != null) {
            Iterator<BoltObject> connectedBoltIterator = deviceList.iterator();
            while (connectedBoltIterator.hasNext()) {
                BoltObject boltProfile = connectedBoltIterator.next();
                if (boltProfile.getMacAddress().equalsIgnoreCase(address)) {
                    return boltProfile;
                }
            }
        }

        return null;
    }

    /**
     * Matches by MAC rather than by reference, since the object passed in may be a different
     * instance from the one held in the list.
     */
    private void removeBoltObject(CopyOnWriteArrayList<BoltObject> deviceList, BoltObject boltObject) {
        if (boltObject != null) {
            BoltObject correctObject = null;
            Iterator<BoltObject> connectingBoltIterator = deviceList.iterator();
            while (connectingBoltIterator.hasNext()) {
                BoltObject deviceConnecting = connectingBoltIterator.next();
                if (deviceConnecting.getMacAddress().equalsIgnoreCase(boltObject.getMacAddress())) {
                    correctObject = deviceConnecting;
                    break;
                }
            }

            if (correctObject != null) {
                Log.d(TAG, "removing from list: " + correctObject.getMacAddress());
                deviceList.remove(correctObject);
            }
        }
    }

    /**
     * DISCONNECTED drops the bolt from both lists and from the selection. CONNECTING moves it to
     * the connecting list and deselects it. CONNECTED moves it to the connected list, reselecting
     * it if it was linked before. Any other state only refreshes the UI.
     */
    public void onConnectionStateChanged(BoltObject boltObject) {
        if (boltObject != null) {
            int state = boltObject.getConnectionState();
            String address = boltObject.getMacAddress();
            Log.d(TAG,
                    "Inside " + TAG + ".onConnectionStateChanged - address=" + address + ", state=" + state +
                            ", device=" + boltObject);
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                removeBoltObject(connectedDevices, boltObject);
                removeBoltObject(connectingDevices, boltObject);
                selectedDevices.remove(address.toLowerCase());
                invalidateOptionsMenu();
            } else if (state == BluetoothProfile.STATE_CONNECTING) {
                if (boltObject != null) {
                    boltObject.setConnectionState(state);
                    removeBoltObject(connectedDevices, boltObject);
                    selectedDevices.remove(address.toLowerCase());
                }
                invalidateOptionsMenu();
                // The bolt is added only when its MAC is absent, so repeated reports add no
                // duplicate rows, and the object already in the list is kept.
                BoltObject tester = findBoltObject(connectingDevices, address);
                if (tester == null) {
                    connectingDevices.add(boltObject);
                }
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                if (boltObject != null) {
                    if (previousSelectedDevices.contains(boltObject.getMacAddress().toLowerCase())) {
                        boltObject.setSelected(true);
                    }

                    boltObject.setConnectionState(state);
                    removeBoltObject(connectingDevices, boltObject);
                    // The incoming object's own selected flag is honoured as well as the
                    // previously linked set.
                    if (boltObject.isSelected()) {
                        selectedDevices.add(address.toLowerCase());
                        invalidateOptionsMenu();
                    }

                    BoltObject tester = findBoltObject(connectedDevices, address);
                    if (tester == null) {
                        connectedDevices.add(boltObject);
                    }
                }

            }

            Log.d(TAG, "------------ connecting=" + connectingDevices.size() + ", connected=" + connectedDevices.size());

            DialogUtils.dismissLoadingDialog();
            onDeviceListChanged();
        }

    }

    /**
     * Folds one bolt's gesture mappings into mappingsHashMap under the key
     * "action_gestureOrdinal". Bolts sharing a key share one JSON object: the first bolt to reach
     * the key sets groupId and passcode, and each bolt's JSON is appended to "bolts". For example,
     * bolts A and B both mapping action 3 to gesture 1 give key "3_1" with bolts [A, B].
     */
    private void buildBoltExtrasInfo(BoltObject boltProfile, HashMap<String, JSONObject> mappingsHashMap) {
        HashMap<Integer, Integer> boltMappings = boltProfile.getGestureMappings();
        Iterator<Integer> gestureIterator = boltMappings.keySet().iterator();
        while (gestureIterator.hasNext()) {
            Integer actionId = gestureIterator.next();
            // The map value is a Gesture ordinal, used as an index into Gesture.values().
            Gesture gesture = Gesture.values()[boltMappings.get(actionId)];
            JSONObject extraJson = mappingsHashMap.get(actionId + "_" + gesture.ordinal());
            if (extraJson == null) {
                extraJson = new JSONObject();
            }
            if (!extraJson.has("groupId")) {
                try {
                    extraJson.put("groupId", boltProfile.getGroupId());
                } catch (Exception e) {
                    Log.e(TAG, "Error inside " + TAG + ".buildBoltExtrasInfo - e=" + e);
                }
            }

            if (!extraJson.has("passcode")) {
                try {
                    extraJson.put("passcode", boltProfile.getPassCode());
                } catch (Exception e) {
                    Log.e(TAG, "Error inside " + TAG + ".buildBoltExtrasInfo - e=" + e);
                }
            }

            JSONArray boltJsonArray = null;
            if (extraJson.has("bolts")) {
                try {
                    boltJsonArray = extraJson.getJSONArray("bolts");
                } catch (Exception e) {
                    Log.e(TAG, "Error inside " + TAG + ".buildBoltExtrasInfo - e=" + e);
                }
            } else {
                boltJsonArray = new JSONArray();
            }

            boltJsonArray.put(boltProfile.toJson());
            try {
                extraJson.put("bolts", boltJsonArray);
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".buildBoltExtrasInfo - e=" + e);
            }
            mappingsHashMap.put(actionId + "_" + gesture.ordinal(), extraJson);
        }
    }

    /**
     * The task argument only appears in the logs. Nothing happens when the local database has no
     * button for this serial. Otherwise the mapping list is built from connected selected bolts
     * first, then from linked bolts that are not connected. It is set on the button object and
     * sent either as one custom mapping through MappingUtil or as a MAPPINGS command whose reply
     * comes to onReceiveResponse.
     */
    private void doUpdateToServer(BoltProfile.Task task) {
        Mapping customModeMapping = new Mapping();

        if (pendingTasks.size() == 0) {
            Log.d(TAG, "Inside " + TAG + ".doUpdateToServer - All done for " + task + ". Sending to server");
        } else {
            Log.d(TAG, "Inside " + TAG + ".doUpdateToServer - Failed for " + pendingTasks.toString() + " with " + task +
                            ". Sending to server");
        }

        ButtonsDataSource dataSource = new ButtonsDataSource(this);
        Button button = dataSource.getButtonBySerial(serial);
        if (button != null) {
            List<Mapping> mappings;
            HashMap<String, JSONObject> mappingsHashMap = new HashMap<String, JSONObject>();

            Iterator<String> connectedBoltIterator = selectedDevices.iterator();
            // first iteration, selected bolts that are connected
            while (connectedBoltIterator.hasNext()) {
                String macAddr = connectedBoltIterator.next();
                BoltObject boltProfile = findBoltObject(connectedDevices, macAddr);
                if (boltProfile != null) {
                    buildBoltExtrasInfo(boltProfile, mappingsHashMap);
                }
            }

            // A scanned bolt that is also connected was already covered by the first pass, so only
            // unconnected ones are added here.
            Iterator<BoltObject> scannedBoltIterator = boltDevices.iterator();
            // second iteration, find all bolts that have been selected and are not connected
            while (scannedBoltIterator.hasNext()) {
                BoltObject scannedBolt = scannedBoltIterator.next();
                BoltObject boltObject = findBoltObject(connectedDevices, scannedBolt.getMacAddress());
                if (boltObject == null) {
                    if (scannedBolt.isSelected()) {
                        buildBoltExtrasInfo(scannedBolt, mappingsHashMap);
                    }
                }
            }

            mappings = new ArrayList<Mapping>();
            for (String key : mappingsHashMap.keySet()) {
                JSONObject mappingJson = mappingsHashMap.get(key);
                // A key such as "3_1" splits into action 3 and Gesture.values()[1].
                String[] values = key.split("_");
                Mapping mapping = new Mapping();
                mapping.setGesture(Gesture.values()[Integer.valueOf(values[1])]);
                mapping.setAction(Integer.valueOf(values[0]));
                mapping.setExtraInfo(mappingJson.toString());

                mappings.add(mapping);
            }

            button.setMappings(mappings);

            if (isCustomMode) {
                Log.d(TAG, "Inside " + TAG + ".doUpdateToServer - Start set mapping for custom mode");
                customModeMapping.setAction(customModeAction);
                customModeMapping.setGesture(Gesture.fromInt(customModeGesture));
                // The custom mapping's extra info lists only the selected bolts that are
                // connected, not the merged per-gesture JSON built above.
                customModeMapping.setExtraInfo(buildCustomExtraInfo(selectedDevices));
                MappingUtil mappingUtil = MappingUtil.getInstance(this);
                mappingUtil.updateMappingWithGesture(customModeMapping,
                        Gesture.fromInt(customModeGesture),
                        serial,
                        "set_mapping",
                        this);
            } else {
                Bundle params = new Bundle();
                params.putString("serial_number", serial);
                params.putInt("mode", button.getMode().getValue());
                params.putSerializable("mappings", (Serializable) mappings);

                ButtonUtil.getInstance(this).sendCommand(Command.MAPPINGS, params, this);
            }
        }
    }

    /**
     * Builds groupId, passcode and a bolts array from the selected MACs; bolts that are not
     * connected are left out, and uuid repeats the MAC. A JSONException is logged and whatever was
     * built so far is returned.
     */
    private String buildCustomExtraInfo(HashSet<String> selectedBolts) {
        Log.d(TAG, "Inside " + TAG + ".buildCustomExtraInfo");
        JSONObject extraInfo = new JSONObject();
        JSONArray boltArrayInfo = new JSONArray();
        try {
            extraInfo.put("groupId", groupId);
            extraInfo.put("passcode", passCode);
            Iterator<String> iterator = selectedBolts.iterator();
            while (iterator.hasNext()) {
                String mac = iterator.next();
                BoltObject selectedBolt = findBoltObject(connectedDevices, mac);
                JSONObject boltInfo = new JSONObject();
                if (selectedBolt != null) {
                    boltInfo.put("macAddress", selectedBolt.getMacAddress());
                    boltInfo.put("name", selectedBolt.getName());
                    boltInfo.put("firmware_version", selectedBolt.getFirmwareVersion());
                    boltInfo.put("uuid", selectedBolt.getMacAddress());
                    boltArrayInfo.put(boltInfo);
                }
            }
            extraInfo.put("bolts", boltArrayInfo);
        } catch (JSONException e) {
            Log.d(TAG, "Error inside buildCustomExtraInfo " + e.toString());
        }

        return extraInfo.toString();
    }

    @Override
    public void onSetMappingSuccess() {
        Log.d(TAG, "On set mapping for bolt success");
        DialogUtils.dismissLoadingDialog();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSetMappingFail() {
        Log.d(TAG, "On set mapping for bolt fail");
        DialogUtils.dismissLoadingDialog();

        setResult(100);
        finish();
    }

    @Override
    public void onUnmapSuccess() {
        // un-used
    }

    /**
     * Last write of the save: the button gets the group id and passcode bytes. Success arrives as
     * a broadcast that mEventReceiver turns into doUpdateToServer, and errors arrive at
     * mButtonErrorReceiver.
     */
    private void saveConfigToButton() {
        try {
            buttonService.setBoltParameters(serial, groupId, StringUtils.hexStringToByteArray(passCode));
        } catch (Exception e) {
            Log.e(TAG, "Error inside " + TAG + ".saveConfigToButton - e=" + e);
        }
    }

    /**
     * Only results for SET_GROUP_ID count. The bolt's entry is removed, then the button is written
     * when the queue is empty, or the next bolt is sent.
     */
    public void onSuccess(String address, BoltProfile.Task task, BoltProfile.Task forAction) {
        Log.d(TAG, "Inside " + TAG + ".onSuccess - " + forAction + " for " + address);

        if (forAction == BoltProfile.Task.SET_GROUP_ID) {
            pendingTasks.remove(address.toLowerCase());
            Log.d(TAG, "Inside " + TAG + ".onSuccess - " + forAction + " for " + address +
                    ", pending=" + pendingTasks.size());

            if (pendingTasks.size() == 0) {
                saveConfigToButton();
            } else {
                dequeue();
            }
        }
    }

    /**
     * Any failure sets state to SCAN. A bolt whose pending task is SET_GROUP_ID aborts the whole
     * save with an error dialog, a cleared queue and a rescan, while a REMOVE_GROUP_ID bolt is
     * skipped and the queue goes on. Failures for a MAC with no pending task do nothing more.
     */
    public void onFailed(final String address, BoltProfile.Task task, BoltProfile.Task forAction) {
        Log.d(TAG, "Inside " + TAG + ".onFailed - " + forAction + " for " + address);
        state = State.SCAN;
        if (forAction == BoltProfile.Task.SET_GROUP_ID) {
            BoltProfile.Task doTask = pendingTasks.get(address.toLowerCase());
            if (doTask == BoltProfile.Task.SET_GROUP_ID) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtils.dialogUtilsNotHeader(SelectBoltActivity.this, R.string.error_link_bolt_failed);
                    }
                });
                DialogUtils.dismissLoadingDialog();
                pendingTasks.clear();
                startScan();
            } else if (doTask == BoltProfile.Task.REMOVE_GROUP_ID) {
                pendingTasks.remove(address.toLowerCase());
                dequeue();
            }
        }
    }

    /**
     * Code 1000 goes on to the detail screen, and 601 does the same for MAPPINGS but shows a
     * network dialog for other commands. 1103 clears user data and returns to the intro screen,
     * and every other code shows an error dialog.
     */
    @Override
    public void onReceiveResponse(ButtonApiResponse response) {
        if (response == null) {
            return;
        }

        DialogUtils.dismissLoadingDialog();

        int code = response.getCode();
        Command command = response.getCommand();

        if (code != 1000) {
            if (code == 601) {
                // keep going to detail page if it's sync action.
                if (command == Command.MAPPINGS) {
                    Log.d(TAG, "Inside " + TAG + ".mReceiver.onReceive - No internet connection, store to local db!");
                    startDetailActivity();
                } else {
                    DialogUtils.dialogErrorNetwork(this);
                }
            } else {
                int errorStringId = -1;
                switch (code) {
                    case 600:
                        errorStringId = R.string.unknown_error;
                        break;

                    case 602:
                        errorStringId = R.string.error_button_not_connected;
                        break;

                    case 1103:
                        ConfigUtils.clearUserData(this);

                        Intent i = new Intent(this, IntroActivity.class);

                        // Clear backstack
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                        finish();
                        break;

                    default:
                        errorStringId = R.string.unknown_error;
                        break;
                }
                DialogUtils.dialogUtilsNotHeader(this, errorStringId);
            }
        } else {
            startDetailActivity();
        }
    }

    /**
     * Opens the detail screen only when the stored button exists and has no unpushed changes;
     * otherwise it shows an error and stays here.
     */
    private void startDetailActivity() {
        ButtonsDataSource ds = new ButtonsDataSource(this);
        Button button = ds.getButtonBySerial(serial);
        if (button != null && button.getPushState() == PushState.NO_CHANGES) {
            Intent intent = new Intent(this, DetailButtonActivity.class);
            intent.putExtra("serial_number", serial);
            intent.putExtra("ota", false);
            intent.putExtra("is_activity_tracker_enabled", button.isActivityTracker());
            startActivity(intent);
            finish();
        } else {
            DialogUtils
                    .dialogUtilsNotHeader(this, R.string.unknown_error);
        }

    }

    /**
     * Carries on the save once the button has the bolt parameters; events for other serials, other
     * commands or failures are ignored.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Inside onReceive from ButtonSerivce bolt");
            // Ignored when nothing is selected and no previously linked bolt is being dropped.
            if (selectedDevices.size() == 0 && !needSaving()) {
                // select nothing, so don't care
                return;
            }
            ButtonEvent buttonEvent = Parcels.unwrap(intent.getParcelableExtra("event"));
            Log.d(TAG, "Inside " + TAG + ".mEventReceiver - buttonEvent=" + buttonEvent);
            if (buttonEvent.getSerial().equals(serial)) {
                if (buttonEvent.getCommand() == Command.SET_BOLT_PARAMS && buttonEvent.isSuccess()) {
                    // button has the bolt params, now send the mappings to server
                    doUpdateToServer(BoltProfile.Task.SET_GROUP_ID);
                }
            }
        }
    };

    /**
     * Dismisses the loading dialog for any error that passes the guard, but shows a message only
     * for SET_BOLT_PARAMS, where 602 means the button is not connected.
     */
    private BroadcastReceiver mButtonErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (selectedDevices.size() == 0 && !needSaving()) {
                // select nothing, so don't care
                return;
            }

            ButtonApiResponse response = (ButtonApiResponse) intent.getSerializableExtra("service_response");
            Log.d(TAG, "Inside " + TAG + ".mButtonErrorReceiver - response=" + response);

            DialogUtils.dismissLoadingDialog();

            if (response.getCommand() == Command.SET_BOLT_PARAMS) {
                if (response.getCode() == 602) {
                    DialogUtils.dialogUtilsNotHeader(SelectBoltActivity.this, R.string.error_button_not_connected);
                } else {
                    DialogUtils.dialogUtilsNotHeader(SelectBoltActivity.this, R.string.unknown_error);
                }
            }
        }
    };

    /**
     * Registers first so the service can reply. Only a SCAN state without a kept connection
     * re-initialises the linked bolts for this serial and scans; after a finished firmware update,
     * the stored tasks resume instead.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Registering service... Current state=" + state);
            // The outer field is qualified with the class name because the parameter shadows it.
            SelectBoltActivity.this.service = new Messenger(service);
            sendMessage(BoltCommand.REGISTER.ordinal(), null);

            if (!keepBoltConnection && state == State.SCAN) {
                Bundle data = new Bundle();
                data.putString("serial_number", serial);
                sendMessage(BoltCommand.INIT_BOLT.ordinal(), data);

                startScan();
            } else if (state == State.UPDATE_BOLT_SETTINGS) {
                //Continue updating bolt settings after bolt OAD finished
                startUpdateBoltSettings();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With service null, later sendMessage calls fall into its catch and are dropped.
            service = null;
        }
    };

    private void doBindService() {
        Intent bindIntent = new Intent(this, BoltService.class);
        // Starting the service as well as binding it keeps it running after onPause unbinds.
        startService(bindIntent);
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    /**
     * Sends UNREGISTER with the keepBoltConnection flag before unbinding, and only when a service
     * reference exists.
     */
    private void doUnbindService() {
        if (isBound) {
            if (service != null) {
                Log.d(TAG, "Unregistering service...");
                Bundle data = new Bundle();
                data.putBoolean(KEEP_CONNECTION, keepBoltConnection);
                sendMessage(BoltCommand.UNREGISTER.ordinal(), data);
            }
            unbindService(connection);
            isBound = false;
        }
    }

    /**
     * msg.what is a BoltCommand ordinal, so both sides must share the enum's order; a value
     * outside it throws when indexing values().
     */
    private class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BoltCommand command = BoltCommand.values()[msg.what];
            BoltProfile boltProfile;
            BoltEvent event;
            Log.d(TAG, "Inside " + TAG + ".handleMessage - command=" + command + ", data=" + msg.getData());
            switch (command) {
                case CONNECTION_STATE:
                    // The bolt arrives as a serialized BoltProfile in the message bundle.
                    boltProfile = (BoltProfile) msg.getData().getSerializable("bolt");
                    onConnectionStateChanged(boltProfile);
                    break;

                case EVENT:
                    // The event is a Parceler-wrapped BoltEvent; its success flag decides between
                    // onSuccess and onFailed.
                    Parcelable parcelableEvent = msg.getData().getParcelable("event");
                    event = (BoltEvent) Parcels.unwrap(parcelableEvent);
                    if (event.isSuccess()) {
                        onSuccess(event.getAddress(), event.getTask(), event.getAction());
                    } else {
                        onFailed(event.getAddress(), event.getTask(), event.getAction());
                    }
                    break;

                // Each bolt already linked to this button is remembered as previously selected,
                // marked selected and kept in boltDevices. The first one's group id is adopted
                // when none is set yet, so a later save reuses the existing group.
                case INIT_BOLT:
                    boltProfile = (BoltProfile) msg.getData().getSerializable("bolt");
                    if (boltProfile != null) {
                        previousSelectedDevices.add(boltProfile.getMacAddress().toLowerCase());
                        boltProfile.setSelected(true);
                        boltDevices.add(boltProfile);

                        if (groupId == 0) {
                            groupId = boltProfile.getGroupId();
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
