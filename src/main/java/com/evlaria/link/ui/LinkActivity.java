/*
 * Drives the scan-and-link flow for a nearby button. Scanning starts in startScan, which replays
 * cached sightings and listens for new ones. onDeviceFound sends each new serial to
 * ButtonApiAccessService. A ServiceResultReceiver per button then chains a linking-status check
 * and an ownership check, and appends the button to mShineDevices for the list. A list tap either
 * links the button directly or, for a button already owned, runs the mQueueTask steps through
 * doNext. Progress arrives as broadcasts and callbacks that move viewState between INIT, FINDING,
 * SHOW_LIST, LINKING and OTA, and a successful result leaves for the next screen.
 */
package com.evlaria.link.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.evlaria.link.R;
import com.evlaria.link.adapters.ScannedButtonAdapter;
import com.evlaria.link.customs.FindingView;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonGallery;
import com.evlaria.link.enums.ButtonLinkOwnership;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.DeviceOwnership;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.models.CheckedButton;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.ButtonLinkOwnerShipResponse;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.responses.LinkingStatusResponse;
import com.evlaria.link.services.ButtonApiAccessService;
import com.evlaria.link.services.ScanForLinkService;
import com.evlaria.link.ui.bolt.SelectBoltActivity;
import com.evlaria.link.utils.AppUtil;
import com.evlaria.link.utils.BluetoothUtils;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DeviceCheckerUtils;
import com.evlaria.link.utils.DeviceUtils;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.NetworkUtils;
import com.squareup.otto.Subscribe;
import com.todddavies.components.progressbar.ProgressWheel;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.parceler.Parcels;

/**
 * Implements ButtonUtil.Callback so that commands sent with this activity as callback answer in
 * onReceiveResponse; the click listener serves the retry and web-link buttons of the not-found
 * panel.
 */
public class LinkActivity extends BaseActivity implements ButtonUtil.Callback, View.OnClickListener {
    /**
     * Parsed once and applied to the divider, title and negative button of the override
     * confirmation dialog.
     */
    static final int materialRed500 = Color.parseColor("#fe4600");
    public static final String TAG = "LinkActivity";
    /**
     * Created lazily on the first addition to mShineDevices and shared by every path that adds
     * buttons, so later additions only need notifyDataSetChanged.
     */
    ScannedButtonAdapter adapter;
    ImageView icon;
    ListView scannedButtonList;
    View loadingView, linkingView, otaView, notFoundView;
    ProgressWheel progressWheel;
    Handler scanHandler;
    /**
     * Serial of the button being linked or overridden; set on list selection, restored from saved
     * state, and compared against every incoming event and response to ignore other buttons.
     */
    String mSerial;
    /**
     * Handles LINK responses broadcast on the API response action; every other command is ignored
     * here.
     */
    private final BroadcastReceiver mApiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ButtonApiResponse response = (ButtonApiResponse) intent
                    .getSerializableExtra("service_response");
            if (response != null && response.getCommand() == Command.LINK) {
                EditButtonResponse rs = (EditButtonResponse) response;
                // A response without a serial is treated as belonging to the current link, so only
                // a different non-null serial is dropped.
                if (rs.getSerialNum() == null || rs.getSerialNum().equals(mSerial)) {
                    // For code 1000, BOLT_CONTROL_V2 links continue to SelectBoltActivity and all
                    // other modes go through startDetailActivity; the activity finishes either
                    // way.
                    if (rs.getCode() == 1000) {
                        if (mode == ButtonType.BOLT_CONTROL_V2.getValue()) {
                            Intent intent2 = new Intent(LinkActivity.this, SelectBoltActivity.class);
                            intent2.putExtra("serial_number", mSerial);
                            startActivity(intent2);
                        } else {
                            startDetailActivity();
                        }
                        finish();
                    } else if (rs.getCode() == 1103) {
                        ConfigUtils.clearUserData(LinkActivity.this);

                        Intent intent2 = new Intent(LinkActivity.this, IntroActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        finish();
                    } else {
                        // Any other code cancels the pending connection with reason 5, returns to
                        // the list and shows the network error dialog.
                        try {
                            buttonService.cancelConnecting(uuid, mSerial, 5);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        refreshViewState(ViewState.SHOW_LIST);
                        DialogUtils.dialogErrorNetwork(LinkActivity.this);
                    }
                }
            }
        }
    };
    /**
     * mode is the requested ButtonType value, MUSIC_V2 when the intent carries none; appId and
     * initFromSatellite are read from the intent only when mode is ThirdPartyApp.
     */
    int mode, appId;
    boolean initFromSatellite;
    /**
     * Unwraps the parcelled event and hands it to onButtonEvent, the same handler that is
     * annotated for Otto delivery.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ButtonEvent buttonEvent = Parcels.unwrap(intent.getParcelableExtra("event"));
            onButtonEvent(buttonEvent);
        }
    };
    /**
     * Forwards firmware update progress to onOTaProcess, which moves the progress wheel.
     */
    private BroadcastReceiver messageOtaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OtaEvent otaEvent = Parcels.unwrap(intent.getParcelableExtra("ota_process"));
            onOTaProcess(otaEvent);
        }
    };
    /**
     * Registered only inside startScan, so new sightings reach onDeviceFound only after a scan has
     * been started.
     */
    private BroadcastReceiver scanForLinkReceiver = new BroadcastReceiver() {
        @Override
        @DebugLog
        public void onReceive(Context context, Intent intent) {
            CheckedButton scannedButton = Parcels.unwrap(intent.getParcelableExtra("scanned_button"));
            onDeviceFound(scannedButton);
        }
    };
    /**
     * Decides which panel is visible and whether scan results may change the screen; saved across
     * recreation.
     */
    private ViewState viewState;
    private FindingView mVisualizerView;
    /**
     * Set when the scan timeout finally fires; together with nReceivedRequest and
     * checkedOwnerDeviceSerials it lets the last ownership answer end the scan.
     */
    private boolean isReachScanTimeOut;

    /**
     * Time of the last serial sent for an ownership check; it stays 0 until one is found, so with
     * no finds the first timeout check always ends the scan.
     */
    long lastScanFound = 0;

    /**
     * First run is 12 s after startScan. If a new button was found 1.5 s before the run, the delay
     * is lastScanFound - currentTime + 4000 = 2500 ms, so the scan ends only after 4 s without any
     * new button.
     */
    private Runnable scanTimeOutReachRunable = new Runnable() {

        @DebugLog
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // keep scanning while buttons were found within the last 4 seconds
            if (currentTime - lastScanFound > 4000L
                    || isFinishing() || viewState == ViewState.LINKING || viewState == ViewState.OTA) {
                // Leaving, linking or updating also ends the wait at once, so the timeout never
                // keeps re-posting itself behind those screens.
                scanTimeOutReach();
            } else {
                Log.d(TAG, "extends scan timeout " + (lastScanFound - currentTime + 4000L));
                // This branch runs only when at most 4000 ms have passed, so the computed delay is
                // never negative.
                scanHandler.postDelayed(this, lastScanFound - currentTime + 4000L);
            }
        }
    };
    /**
     * Keeps the network error dialog to one showing per scan; startScan resets it together with
     * isNetError.
     */
    private boolean didShowNetErrorDialog = false;
    private boolean isNetError;

    /**
     * Plain calls always replace the current state, even LINKING or OTA.
     */
    private void refreshViewState(ViewState state) {
        refreshViewState(state, true);
    }

    @DebugLog
    private void refreshViewState(ViewState state, boolean overrideViewState) {
        // Since && binds tighter than ||, a non-overriding call is dropped only when it asks for
        // SHOW_LIST while the screen is in LINKING or OTA. Late scan results and stopScan
        // therefore cannot pull the user off those screens.
        if (overrideViewState || viewState != ViewState.LINKING && viewState != ViewState.OTA || state != ViewState.SHOW_LIST) {
            viewState = state;
            switch (viewState) {
                case INIT:
                    // The menu item is null until onCreateOptionsMenu has run, so every branch
                    // checks it first.
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(false);
                    }
                    // INIT shows the help panel; scanning starts only when the user taps its OK
                    // button.
                    linkingButton();
                    break;
                case FINDING:
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(true);
                    }
                    changeTitle(R.string.activity_link_flash_finding_flash);
                    showLoadingView();
                    break;
                case LINKING:
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(false);
                    }
                    changeTitle(R.string.activity_link_flash_header);
                    // While an override task queue is running, a blocking loading dialog replaces
                    // the finding panel.
                    if (isOverrideMode && mQueueTask != null && mQueueTask.size() != 0) {
                        DialogUtils.displayLoadingDialog(LinkActivity.this);
                    } else {
                        // showLoadingView hides the connecting text, so it is made visible
                        // afterwards for the linking phase.
                        showLoadingView();
                        tvConnecting.setVisibility(View.VISIBLE);
                    }

                    break;
                case SHOW_LIST:
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(true);
                    }
                    showListButton();
                    break;
                case OTA:
                    if (mMenuItem != null) {
                        mMenuItem.setVisible(false);
                    }
                    startOta();
                    // An OTA that starts during an override closes the queue's loading dialog so
                    // the progress panel can be seen.
                    if (isOverrideMode && mQueueTask != null && mQueueTask.size() != 0) {
                        DialogUtils.dismissLoadingDialog();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ordered steps of a mode override, built by editCurrentButton; it is null until the first
     * override and is drained by doNext.
     */
    private Queue<Task> mQueueTask;
    private Task mCurrentTask;
    /**
     * True while an already-owned button is being switched to a new mode. It selects the failure
     * message and makes onServiceConnected require the stored mode to match.
     */
    private boolean isOverrideMode = false;
    /**
     * Ensures the suggestion dialog shown on an empty list appears only once per activity
     * instance; it is not saved with the state.
     */
    private boolean isS2BMWDialogShowed;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The scanned list is saved only for LINKING and OTA. onCreate starts a fresh scan for
        // FINDING and SHOW_LIST instead of restoring a list.
        outState.putSerializable("CURRENT_VIEW_STATE", viewState);
        outState.putString("serial_number", mSerial);
        if (viewState == ViewState.LINKING || viewState == ViewState.OTA) {
            Parcelable wrapped = Parcels.wrap(mShineDevices);
            outState.putParcelable("CURRENT_LIST", wrapped);
        }
        outState.putBoolean("is_overriding_mode", isOverrideMode);
        outState.putInt("mode", mode);
        outState.putInt("app_id", appId);
        outState.putBoolean("init_from_satellite", initFromSatellite);
        super.onSaveInstanceState(outState);
    }

    @Override
    @DebugLog
    public void onResume() {
        super.onResume();
        isActivityForeground = true;
        // Register to receive message event
        IntentFilter intentFilter =
                new IntentFilter();
        intentFilter.addAction("com.evlaria.link.event");
        registerAppReceiver(messageReceiver, intentFilter);
        IntentFilter intentFilter2 =
                new IntentFilter();
        intentFilter2.addAction("com.evlaria.link.ota.event");
        registerAppReceiver(messageOtaReceiver, intentFilter2);

        IntentFilter intentFilterRegister = new IntentFilter(
                "com.evlaria.link.api.response");

        registerAppReceiver(mApiReceiver, intentFilterRegister);

        IntentFilter intentFilter3 =
                new IntentFilter();
        intentFilter3.addAction("com.evlaria.link.message.answer");
        // Receives the answers to the LIST_CONNECTED command sent below.
        registerAppReceiver(mMessageReceiver, intentFilter3);

        // Re-applies the current state to the views after a return or recreation; INIT restarts
        // the help video.
        refreshViewState(viewState);

        // Outside linking and OTA, the service scan is resumed and connected buttons are requested
        // so already-owned buttons can be listed.
        if (viewState != ViewState.LINKING && viewState != ViewState.OTA) {
            ScanForLinkService.getInstance(getApplicationContext()).startScan();
            Intent intent = new Intent();
            intent.putExtra("command", Command.LIST_CONNECTED);
            intent.setAction("com.evlaria.link.message.command");
            sendBroadcast(intent);
        }
    }

    @DebugLog
    @Override
    protected void onServiceConnected() {
        if (buttonService != null && !isFinishing() && isActivityForeground) {

                Log.v(TAG, "activity is foreground, process...");

                if (mSerial != null) {
                    if (viewState == ViewState.LINKING || viewState == ViewState.OTA) {
                        try {
                            int linkStatus = buttonService.getLinkStatusOfSerial(mSerial);
                            // Status 1 leads to the detail screen only when the stored record
                            // exists and has left LINKING; any other status besides -1 leaves the
                            // screen unchanged.
                            if (linkStatus == 1) {
                                Intent intent = new Intent(LinkActivity.this, DetailButtonActivity.class);
                                intent.putExtra("serial_number", mSerial);
                                intent.putExtra("ota", false);
                                intent.putExtra("link_new_or_change_mode", true);
                                ButtonsDataSource ds = new ButtonsDataSource(this);
                                Button button = ds.getButtonBySerial(mSerial);

                                if (button != null && button.getPushState() != PushState.LINKING) {
                                    intent.putExtra("is_activity_tracker_enabled", button.isActivityTracker());
                                    if (isOverrideMode) {
                                        // During an override, a stored mode that still differs
                                        // from the requested one means the change has not landed
                                        // yet, so the screen stays.
                                        if (button.getMode().getValue() == mode) {
                                            startActivity(intent);
                                            finish();
                                        }
                                    } else {
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    refreshViewState(ViewState.SHOW_LIST);
                                    DialogUtils.dialogUtilsNotHeader(this, R.string.pair_fail);
                                }
                            } else if (linkStatus == -1) {
                                refreshViewState(ViewState.SHOW_LIST);
                                if (!isOverrideMode) {
                                    DialogUtils.dialogUtilsNotHeader(this, R.string.pair_fail);
                                } else {
                                    clearTasks();
                                    DialogUtils.dialogUtilsNotHeader(this, R.string.override_mode_fail);
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // A remote call failure closes the activity, since its state can no
                            // longer be checked.
                            finish();
                        }
                    }
                }
        }
    }

    /**
     * True between onResume and onPause; gates onServiceConnected and the error dialogs raised by
     * responses.
     */
    private boolean isActivityForeground;
    private TypefaceTextView tvConnecting;
    private MenuItem mMenuItem;
    /**
     * Serials already sent for an ownership check. Because it is not cleared by startScan, each
     * serial is checked at most once per activity unless a failure removes it again.
     */
    private HashSet<String> checkedOwnerDeviceSerials;
    /**
     * Data behind the list adapter; filled by ServiceResultReceiver and mMessageReceiver, and the
     * only scan state that is saved.
     */
    private List<CheckedButton> mShineDevices;
    /**
     * Log session id created from the clock in startScan and passed to every service call of that
     * scan.
     */
    private String uuid;
    /**
     * Adds buttons already stored in the local database that report themselves connected. Such
     * entries carry their stored mode, which later routes a tap to the override confirmation.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @DebugLog
        @Override
        public void onReceive(Context context, Intent intent) {
            String scannedSerial = intent.getStringExtra("serial_number");
            if (viewState != ViewState.LINKING && viewState != ViewState.OTA) {
                if (listSerial.contains(scannedSerial)) {
                    int connectionState = intent.getIntExtra("state", 0);
                    int serviceState = intent.getIntExtra("gattState", 0);
                    // Either value being 2 is enough to list the button.
                    if (connectionState == 2 || serviceState == 2) {
                        ButtonsDataSource ds = new ButtonsDataSource(LinkActivity.this);
                        Button dbButton = ds.getButtonBySerial(scannedSerial);
                        if (dbButton != null) {
                            CheckedButton button = new CheckedButton(scannedSerial);
                            button.setIsActivityTracker(dbButton.isActivityTracker());
                            button.setMode(dbButton.getMode());
                            button.setAppId(dbButton.getAppId());

                            // Skips entries already in the list and entries with an empty serial.
                            if (!mShineDevices.contains(button) && button.getSerial() != null && !button.getSerial().equals("")) {
                                mShineDevices.add(button);
                                if (adapter == null) {
                                    adapter = new ScannedButtonAdapter(mShineDevices);
                                    scannedButtonList.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    @DebugLog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        initActionBarTitle();
        ButtonsDataSource ds = new ButtonsDataSource(this);
        // Serials known locally are loaded once; onDeviceFound uses them to skip ownership checks
        // for buttons the user already has.
        listSerial = ds.getAllSerials();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mode = bundle.getInt("mode", ButtonType.MUSIC_V2.getValue());
            if (mode == ButtonType.ThirdPartyApp.getValue()) {
                appId = bundle.getInt("app_id");
                initFromSatellite = bundle.getBoolean("init_from_satellite", false);
            }
            mSerial = bundle.getString("serial_number");
        }

        loadingView = findViewById(R.id.group_loading);
        linkingView = findViewById(R.id.group_linking);
        otaView = findViewById(R.id.group_ota);
        notFoundView = findViewById(R.id.group_not_found);
        notFoundView.findViewById(R.id.btn_retry_scan).setOnClickListener(this);
        notFoundView.findViewById(R.id.btn_jd_store).setOnClickListener(this);

        // The OTA icon is looked up inside the OTA panel, while the progress wheel is looked up in
        // the whole layout.
        icon = (ImageView) otaView.findViewById(R.id.icon);
        progressWheel = (ProgressWheel) findViewById(R.id.pw_spinner);

        scannedButtonList = (ListView) findViewById(R.id.scanned_button);
        // A tapped entry with a mode came from the local database and goes to the override
        // confirmation, unless it belongs to a pedometer. An ownership value of 0 needs a
        // confirmation first; any other entry is linked at once.
        scannedButtonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final CheckedButton button = mShineDevices.get(position);
                if (button.getMode() != null) {
                    if (!DeviceCheckerUtils.getInstance(LinkActivity.this).isDeviceFromPedometer(button.getSerial())) {
                        createDialogConfirmOverrideMode(mShineDevices.get(position));
                    }
                } else if (button.getOwnership().getValue() == 0) {
                    DialogUtils.dialogUtils(LinkActivity.this, R.string.this_flash_already_has_n_continue_anyway,
                            R.string.ok, R.string.cancel, new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    super.onPositive(dialog);
                                    mSerial = button.getSerial();
                                    isOverrideMode = false;
                                    // LINKING must be set before stopScan, because stopScan's
                                    // non-overriding switch to the list is then ignored; the
                                    // reverse order would leave the list on screen.
                                    refreshViewState(ViewState.LINKING);
                                    try {
                                        ScanForLinkService.getInstance(getApplicationContext()).stopScan(false);
                                        stopScan();
                                        // The true flag marks a fresh link; the override path in
                                        // doTask passes false.
                                        buttonService.initButtonWithMode(uuid, button.getSerial(), mode, true, appId);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    super.onNegative(dialog);
                                    dialog.dismiss();
                                }
                            });
                } else {
                    mSerial = button.getSerial();
                    isOverrideMode = false;
                    refreshViewState(ViewState.LINKING);
                    try {
                        ScanForLinkService.getInstance(getApplicationContext()).stopScan(false);
                        stopScan();
                        buttonService.initButtonWithMode(uuid, button.getSerial(), mode, true, appId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        checkedOwnerDeviceSerials = new HashSet<String>();
        // The counter starts at 0 for the first scan and is never reset by later scans.
        nReceivedRequest = 0;
        isReachScanTimeOut = false;
        scanHandler = new Handler();
        mVisualizerView = (FindingView) findViewById(R.id.visualizerView);
        tvConnecting = (TypefaceTextView) findViewById(R.id.loading_connecting_text_view);

        // The OK button of the help panel starts scanning only with Bluetooth enabled; otherwise
        // it shows the Bluetooth dialog when one is available.
        linkingView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BluetoothUtils.isBluetoothEnable()) {
                    // Keeps the screen on while scanning and linking so the scan is not
                    // interrupted by the display timing out.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startScan();
                } else {
                    if (getBluetoothUtils() != null) {
                        MaterialDialog dialog = getBluetoothUtils().getMaterialDialog();
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                }
            }
        });
        // Values saved in the bundle override the intent extras read above.
        if (savedInstanceState != null) {
            mSerial = savedInstanceState.getString("serial_number");
            viewState = (ViewState) savedInstanceState.getSerializable("CURRENT_VIEW_STATE");
            isOverrideMode = savedInstanceState.getBoolean("is_overriding_mode", false);
            mode = savedInstanceState.getInt("mode", 0);
            appId = savedInstanceState.getInt("app_id");
            initFromSatellite = savedInstanceState.getBoolean("init_from_satellite", false);
            // A recreated FINDING or SHOW_LIST screen starts a new scan rather than showing the
            // old results.
            if (viewState == ViewState.FINDING || viewState == ViewState.SHOW_LIST) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                startScan();
            }
            // The list exists in the bundle only for LINKING and OTA; when nothing usable comes
            // back, an empty list is created and the adapter is built later.
            mShineDevices = Parcels.unwrap(savedInstanceState.getParcelable("CURRENT_LIST"));
            if (mShineDevices != null) {
                adapter = new ScannedButtonAdapter(mShineDevices);
                scannedButtonList.setAdapter(adapter);
            } else {
                mShineDevices = new ArrayList<CheckedButton>();
            }

        } else {
            // A first start begins on the help panel.
            viewState = ViewState.INIT;
            mShineDevices = new ArrayList<CheckedButton>();
        }
    }


    @Override
    protected void onPause() {
        // onPause undoes the registrations made in onResume and startScan.
        super.onPause();
        isActivityForeground = false;
        try {
            this.unregisterReceiver(messageReceiver);
            this.unregisterReceiver(messageOtaReceiver);
            this.unregisterReceiver(mApiReceiver);
            // scanForLinkReceiver is registered only once a scan has started, so unregistering it
            // may throw IllegalArgumentException; as the last call in the block, a failure there
            // skips none of the others.
            this.unregisterReceiver(scanForLinkReceiver);
        } catch (Exception e2) {
        }
        try {
            this.unregisterReceiver(mMessageReceiver);
        } catch (Exception e2) {
        }
        // Stops the adapter's item animations while the activity is not visible.
        if (adapter != null)
            adapter.clearAndStopAnimation();
    }

    @DebugLog
    @Override
    protected void onStop() {
        // The service scan is stopped only when the application flag says the app went to the
        // background; a plain switch between screens keeps it running.
        if (LinkApplication.isWasInBackground) {
            ScanForLinkService.getInstance(getApplicationContext()).stopScan(false);
        }
        super.onStop();

    }

    /**
     * Has no effect on the help screen or during OTA; otherwise it asks the service to drop the
     * connection for mSerial.
     */
    private void cancelLinking() {
        if (viewState == ViewState.INIT || viewState == ViewState.OTA)
            return;
        Log.d(TAG, "Inside LinkActivity.cancelLinking - User cancelled linking button");

        try {
            // Reason 21 is sent when nothing was found and 22 when the list has entries.
            int reason = mShineDevices.isEmpty() ? 21 : 22;
            buttonService.cancelConnecting(uuid, mSerial, reason);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        // The action item holds a progress bar and is shown only while finding or listing buttons.
        mMenuItem = menu.findItem(R.id.action_edit);
        mMenuItem.setActionView(R.layout.progress_bar);
        mMenuItem.expandActionView();
        mMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection, including the home button, cancels a pending link before the
        // default handling.
        cancelLinking();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            if (viewState == ViewState.FINDING) {
                // Removing the timeout runnable keeps it from firing after the user leaves during
                // the search.
                scanHandler.removeCallbacks(scanTimeOutReachRunable);
            }
        } catch (Exception e) {
        }
        // Back is ignored during OTA, so a firmware update cannot be abandoned from this screen.
        if (viewState == ViewState.OTA) {
            return;
        }
        cancelLinking();
        super.onBackPressed();
    }

    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        scannedButtonList.setVisibility(View.GONE);
        linkingView.setVisibility(View.GONE);
        otaView.setVisibility(View.GONE);
        // Destroying the visualizer before starting it restarts the animation even when it was
        // already running.
        mVisualizerView.destroy();
        mVisualizerView.start();
        mVisualizerView.setEnabled(true);
        tvConnecting.setVisibility(View.INVISIBLE);
        notFoundView.setVisibility(View.GONE);
    }

    /**
     * Each scan gets a new log session, clears the network error flags and shows the finding
     * panel.
     */
    private void startScan() {
        try {
            uuid = Long.toString(System.currentTimeMillis());
            buttonService.startLog(uuid);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        isNetError = false;
        didShowNetErrorDialog = false;
        refreshViewState(ViewState.FINDING);
        FlurryAgent.logEvent("m_link_finding_flash", true);
        LinkApplication.onAmazonSubmitEvent("m_link_finding_flash", "true");
        // Buttons the scan service already saw before this call are replayed through
        // onDeviceFound, so they are checked without waiting for a new broadcast.
        ConcurrentHashMap<String, CheckedButton> buttonMaps = ScanForLinkService.getInstance(getApplicationContext()).getScannedButtonDeviceList();
        for (CheckedButton button : buttonMaps.values()) {
            onDeviceFound(button);
        }
        IntentFilter intentFilter =
                new IntentFilter();
        intentFilter.addAction("button_discovered");
        registerAppReceiver(scanForLinkReceiver, intentFilter);

        // The first timeout check runs 12 s later and may extend itself while new buttons keep
        // appearing.
        scanHandler.postDelayed(scanTimeOutReachRunable, 12000L);
    }

    /**
     * From Android 13 a receiver registered at runtime must declare whether it is exported;
     * RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Ends the search at once when no ownership check was sent or something is already listed.
     * Otherwise it waits, and ServiceResultReceiver calls stopScan after the last answer. Example:
     * two serials were sent, neither has answered and the list is empty, so nothing happens until
     * both answers arrive.
     */
    @DebugLog
    private void scanTimeOutReach() {
        isReachScanTimeOut = true;
        Log.v(TAG, "num button : " + mShineDevices.size());
        if (checkedOwnerDeviceSerials.size() == 0 || mShineDevices.size() != 0
                ) { // If devices are waiting for check ownership -> waiting for result to process
            stopScan();
        }
    }

    private void changeTitle(int id) {
        titleTV.setText(id);
    }

    private void changeTitle(String title) {
        titleTV.setText(title);
    }

    /**
     * Every sighting is reported to the service log with its RSSI and recorded as detected, even
     * for buttons that will not be checked.
     */
    @DebugLog
    private void onDeviceFound(CheckedButton scannedButton) {
        try {
            buttonService.onDeviceFound(uuid, scannedButton.shineDevice, scannedButton.getLastRssi());

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "onDeviceFound " + scannedButton.getSerial());
        DeviceUtils.addDetectedDevice(scannedButton.getSerial());


        // Known serials and serials already under check only refresh the RSSI of a matching list
        // entry, so a serial is never queried twice at once.
        if (listSerial.contains(scannedButton.getSerial()) || checkedOwnerDeviceSerials.contains(scannedButton.getSerial())) {
            //Check if this device has been added to local ListView
            if (mShineDevices != null) {
                for (int i = 0; i < mShineDevices.size(); i++) {
                    CheckedButton profile = mShineDevices.get(i);
                    if (profile.getSerial().equals(scannedButton.getSerial())) {
                        profile.setLastRssi(scannedButton.getLastRssi());
                        break;
                    }
                }
            }
            return;
        }

        // New serials are not queried while linking, updating or closing.
        if (viewState == ViewState.LINKING || viewState == ViewState.OTA || isFinishing()) {
            return;
        }

        // Without a network, the search ends with the list and a one-time error dialog instead of
        // sending checks that would fail.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            isNetError = true;
            stopScan();
        } else {

            // Only new serials refresh the timestamp, so only new discoveries extend the scan
            // timeout.
            lastScanFound = System.currentTimeMillis();
            // The serial is marked before the answer arrives, which blocks duplicate queries;
            // failure handlers remove it again so a later sighting retries.
            checkedOwnerDeviceSerials.add(scannedButton.getSerial());

            Bundle params = new Bundle();
            params.putString("serial_number", scannedButton.getSerial());
            Intent service = new Intent(this, ButtonApiAccessService.class);
            service.putExtra("command",
                    Command.PEDOMETERS_LINKING_STATUS);
            service.putExtra("params", params);
            // Each request carries its own receiver holding the scanned button, so the answer can
            // be matched to it.
            ServiceResultReceiver cb = new ServiceResultReceiver();
            cb.scannedButton = scannedButton;
            service.putExtra("service_receiver", cb);
            startService(service);
        }
    }

    /**
     * Number of ownership checks already answered. It is compared with the size of
     * checkedOwnerDeviceSerials, and failures lower both together so the two stay comparable.
     */
    private int nReceivedRequest;

    void showListButton() {
        if (mShineDevices != null) {
            String title;
            // One button uses the singular title; any other count, 0 included, uses the counted
            // form, which the empty branch then replaces.
            if (mShineDevices.size() == 1) {
                title = getString(R.string.one_found_button);
            } else {
                title = getString(R.string.num_found_button, mShineDevices.size());
            }
            changeTitle(title);

            if (mShineDevices.size() <= 0) {
                // An empty result with the scan service reporting an S2BMW sighting, and no
                // network error, gives a one-time suggestion to use a separate app instead of the
                // not-found panel.
                boolean isS2BMWFound = ScanForLinkService.getInstance(getApplicationContext()).isS2BMWFound();
                if (isS2BMWFound && !isNetError) {
                    if (!isS2BMWDialogShowed) {
                        // The dialog's positive text depends on whether that app is already
                        // installed.
                        boolean isFlagShipInstalled = AppUtil.isAppInstalled(getApplicationContext(), "com.obladex.prometheus");
                        int dialogContentId;
                        if (isFlagShipInstalled) {
                            dialogContentId = R.string.dialog_positive_button_open_evlaria_app;
                        } else {
                            dialogContentId = R.string.dialog_positive_button_install_evlaria_app;
                        }
                        DialogUtils.dialogUtils(this, R.string.dialog_suggest_user_move_to_flagship_app_no_Flash_has_Shine_two,
                                dialogContentId, R.string.cancel, true, new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);
                                        // The installed app is opened through its launch intent;
                                        // otherwise the store listing is opened with a market URI,
                                        // falling back to the web page when nothing handles that
                                        // scheme.
                                        if (isFlagShipInstalled) {
                                            Intent lauchCaloriesIntent = getPackageManager().getLaunchIntentForPackage("com.obladex.prometheus");
                                            startActivity(lauchCaloriesIntent);
                                        } else {
                                            try {

                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.obladex.prometheus")));

                                            } catch (ActivityNotFoundException anfe) {

                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.obladex.prometheus")));

                                            }
                                        }
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        // Cancel leaves through onBackPressed, which also cancels
                                        // any pending link.
                                        onBackPressed();
                                    }
                                });
                        isS2BMWDialogShowed = true;
                        // Only the list is hidden on this path; the not-found panel stays as it
                        // was.
                        scannedButtonList.setVisibility(View.GONE);
                    }
                } else {
                    changeTitle(R.string.no_found_button);
                    notFoundView.setVisibility(View.VISIBLE);
                    scannedButtonList.setVisibility(View.GONE);
                }
            } else {
                scannedButtonList.setVisibility(View.VISIBLE);
                notFoundView.setVisibility(View.GONE);
            }
            // Every outcome hides the loading, linking and OTA panels.
            loadingView.setVisibility(View.GONE);
            linkingView.setVisibility(View.GONE);
            otaView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry runs a full new scan, with a new log session and timeout.
            case R.id.btn_retry_scan:
                startScan();
                break;
            case R.id.btn_jd_store:
                // Opens a fixed product page in the browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://item.jd.com/1746323.html"));
                startActivity(browserIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the finding phase on screen only, since the scan service keeps running. The
     * non-overriding call leaves LINKING and OTA in place.
     */
    void stopScan() {
        refreshViewState(ViewState.SHOW_LIST, false);

        if (isNetError) {
            try {
                if (!isFinishing()) {
                    // The flag limits the network dialog to one per scan, even when several
                    // failures end up here.
                    if (!didShowNetErrorDialog) {
                        didShowNetErrorDialog = true;
                        DialogUtils.dialogErrorNetwork(this);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    void linkingButton() {
        changeTitle(R.string.activity_link_flash_link_flash);
        // Records the start of the help step with both analytics calls, as the finding and OTA
        // steps also do.
        FlurryAgent.logEvent("m_link_activate_flash", true);
        LinkApplication.onAmazonSubmitEvent("m_link_activate_flash", "true");

        scannedButtonList.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        linkingView.setVisibility(View.VISIBLE);
        otaView.setVisibility(View.GONE);
        notFoundView.setVisibility(View.GONE);
        final VideoView videoView = (VideoView) linkingView.findViewById(R.id.video);
        // The help video is played from a raw resource of this package and loops through the
        // prepared listener.
        String url = "android.resource://" + getPackageName() + "/" + R.raw.shinehelp;
        videoView.setVideoURI(Uri.parse(url));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
            }
        });

        videoView.start();
        // The video view is shown 500 ms after start, once playback has begun.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.setVisibility(View.VISIBLE);
            }
        }, 500);

        ViewGroup thirdpartyappMsgView = (ViewGroup) linkingView.findViewById(R.id.thirdpartyapp_msg_view);

        // The third-party message appears only for a nonzero appId whose gallery entry exists; the
        // app name fills both format arguments.
        if (appId != 0) {
            thirdpartyappMsgView.setVisibility(View.VISIBLE);
            ButtonGallery buttonGallery = ButtonGalleryManager.getInstance(this).getButtonGalleryByAppId(appId);
            if (buttonGallery != null) {
                final String appName = buttonGallery.getAppName();
                String msg = String.format(getString(R.string.link_3rd_msg), appName, appName);
                ((TextView) thirdpartyappMsgView.findViewById(R.id.thirdpartyapp_msg_tv)).setText(msg);
            } else {
                // INVISIBLE rather than GONE keeps the space of the message in the layout.
                thirdpartyappMsgView.setVisibility(View.INVISIBLE);
            }
        } else {
            thirdpartyappMsgView.setVisibility(View.INVISIBLE);
        }

    }

    void startOta() {
        changeTitle(R.string.activity_link_flash_updating_flash);
        FlurryAgent.logEvent("m_link_ota_flash", true);
        LinkApplication.onAmazonSubmitEvent("m_link_ota_flash", "true");
        scannedButtonList.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        linkingView.setVisibility(View.GONE);
        otaView.setVisibility(View.VISIBLE);

        // The OTA icon is the background resource that ButtonUtil gives for the current serial.
        icon.setImageResource(ButtonUtil.getInstance(this).getButtonResource(mSerial).background);
        notFoundView.setVisibility(View.GONE);
    }

    @Subscribe
    @DebugLog
    public void onButtonEvent(ButtonEvent buttonEvent) {
        // Events for any other serial are ignored.
        if (buttonEvent.getSerial().equals(mSerial)) {
            // During an override, the SET_MODE result ends the EDIT_BUTTON step: success moves to
            // the next task, and failure empties the queue and returns to the list.
            if (isOverrideMode && buttonEvent.getTask() == SyncTask.SET_MODE) {
                if (buttonEvent.isSuccess()) {
                    doNext();
                } else {
                    DialogUtils.dialogUtilsNotHeader(this, R.string.unknown_error);
                    clearTasks();
                }
            } else if (buttonEvent.getTask() == SyncTask.DONE &&
                    (buttonEvent.getCommand() == Command.LINK ||
                            buttonEvent.getCommand() == Command.UNKNOWN)) { // Some case we don't know command in result (like Cancel)
                if (!buttonEvent.isSuccess()) {
                    refreshViewState(ViewState.SHOW_LIST);
                    if (!isOverrideMode) {
                        DialogUtils.dialogUtilsNotHeader(this, R.string.pair_fail);
                    } else {
                        clearTasks();
                        DialogUtils.dialogUtilsNotHeader(this, R.string.override_mode_fail);
                    }
                }
            } else if (buttonEvent.getTask() == SyncTask.START_UPDATE_FIRMWARE) {
                // Firmware update start switches to the progress panel; a successful update
                // returns to the linking panel while linking goes on.
                refreshViewState(ViewState.OTA);
            } else if (buttonEvent.getTask() == SyncTask.UPDATE_FIRMWARE && buttonEvent.isSuccess()) {
                refreshViewState(ViewState.LINKING);
            }
        }
    }

    @Subscribe
    @DebugLog
    public void onOTaProcess(OtaEvent otaEvent) {
        // progress percentage to wheel degrees
        int process = (int) (otaEvent.getProcess() * 3.6);
        // Example: a progress of 50 becomes 180, and 33.3 becomes 119 because the cast truncates.
        progressWheel.setProgress(process);
    }

    /**
     * Asks before changing the mode of an owned button; the dialog cannot be dismissed by touching
     * outside it.
     */
    public void createDialogConfirmOverrideMode(final CheckedButton buttonProfile) {
        final String content = getString(R.string.override_mode_message);
        final MaterialDialog confirmDialog = new MaterialDialog.Builder(this)
                .dividerColor(materialRed500).negativeText(R.string.cancel).negativeColor(materialRed500)
                .titleColor(materialRed500).cancelable(false).content(content).positiveText(R.string.confirm)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        mSerial = buttonProfile.getSerial();
                        // LINKING is set before stopScan so that stopScan's switch to the list is
                        // ignored.
                        refreshViewState(ViewState.LINKING);
                        stopScan();
                        ScanForLinkService.getInstance(getApplicationContext()).stopScan(false);
                        try
                        {
                            buttonService.log(uuid, "Override " + mSerial + " to mode " + ButtonType.fromInt(mode));
                        } catch (Exception ignore)
                        {

                        }
                        // The queue is built with the mode this screen was opened for.
                        editCurrentButton(mode);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        dialog.dismiss();
                    }
                }).build();
        confirmDialog.show();
    }

    /**
     * Builds the override steps in order: loading dialog, the two ownership checks (ACTIVITY mode
     * only), mode change on the device, server update, then dismissal of the dialog. The parameter
     * carries the same value as the field it shadows.
     */
    private void editCurrentButton(final int mode) {
        isOverrideMode = true;

        mQueueTask = new ConcurrentLinkedQueue<>();
        mQueueTask.offer(Task.LOADING);
        if (mode == ButtonType.ACTIVITY.getValue()) {
            mQueueTask.offer(Task.LINK_OWNERSHIP);
            mQueueTask.offer(Task.PEDOMETERS_OWNERSHIP);
        }
        mQueueTask.offer(Task.EDIT_BUTTON);
        mQueueTask.offer(Task.SEND_TO_SERVER);
        mQueueTask.offer(Task.STOP_LOADING);

        doNext();
    }

    /**
     * Takes the next step or, with an empty or missing queue, closes the loading dialog and forces
     * the list. This is also how clearTasks ends an override.
     */
    private void doNext() {
        mCurrentTask = mQueueTask == null ? null : mQueueTask.poll();
        if (mCurrentTask != null) {
            doTask(mCurrentTask);
        } else {
            DialogUtils.dismissLoadingDialog();
            refreshViewState(ViewState.SHOW_LIST, true);
        }
    }

    private void doTask(Task task) {
        Log.d(TAG, "Do task=" + task);
        switch (task) {
            // Dialog steps finish synchronously and go straight on to the next step.
            case LOADING:
                DialogUtils.displayLoadingDialog(LinkActivity.this);
                doNext();
                break;
            case STOP_LOADING:
                DialogUtils.dismissLoadingDialog();
                doNext();
                break;
            case START_ACTIVITY:
                Intent intentRefresh = new Intent(LinkActivity.this, LinkActivity.class);
                intentRefresh.putExtra("mode", mode);
                startActivity(intentRefresh);
                break;
            // The ownership steps wait for onReceiveResponse to call doNext once their command has
            // answered with code 1000.
            case PEDOMETERS_OWNERSHIP:
                ButtonUtil.getInstance(this).sendCommand(Command.PEDOMETERS_LIST, null, this);
                break;
            case LINK_OWNERSHIP:
                Bundle params = new Bundle();
                params.putString("serial_number", mSerial);
                ButtonUtil.getInstance(this).sendCommand(Command.BUTTON_CHECK_OWNERSHIP, params, this);
                break;
            // This step waits for the SET_MODE event in onButtonEvent; only third-party modes pass
            // appId, and others pass 0.
            case EDIT_BUTTON:
                try {
                    if (mode == ButtonType.ThirdPartyApp.getValue()) {
                        buttonService.initButtonWithMode(uuid, mSerial, mode, false, appId);
                    } else {
                        buttonService.initButtonWithMode(uuid, mSerial, mode, false, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SEND_TO_SERVER:
                try
                {
                    buttonService.log(uuid, "Calling server to update button " + mSerial);
                } catch (Exception ignore)
                {

                }
                // The server update reads the stored record. Tracker-only buttons are sent as LINK
                // with their firmware version and tracker flag set; other buttons are sent as
                // EDIT. The answer arrives in onReceiveResponse.
                ButtonsDataSource dataSource = new ButtonsDataSource(LinkActivity.this);
                Button button = dataSource.getButtonBySerial(mSerial);
                Bundle params2 = new Bundle();
                params2.putString("serial_number", mSerial);
                params2.putInt("mode", mode);
                params2.putInt("app_id", appId);
                // ACTIVITY mode always enables the tracker flag.
                if (mode == ButtonType.ACTIVITY.getValue()) {
                    params2.putBoolean("is_activity_tracker_enabled", true);
                }
                if (button != null) {
                    if (button.isFlagshipTrackerOnly()) {
                        params2.putBoolean("is_activity_tracker_enabled", true);
                        params2.putString("firmware_version", button.getFirmwareVer());
                        ButtonUtil.getInstance(this).sendCommand(Command.LINK, params2, this);
                    } else {
                        ButtonUtil.getInstance(this).sendCommand(Command.EDIT, params2, this);
                    }
                }
                break;
            default:
                break;
        }
    }

    @DebugLog
    @Override
    public void onReceiveResponse(ButtonApiResponse response) {
        if (response != null) {
            Command command = response.getCommand();
            if (response.getCode() == 1000) {
                if (command == Command.EDIT || command == Command.LINK) {
                    // A successful EDIT closes the log session with 0 before opening the detail
                    // screen.
                    if (command == Command.EDIT) {
                        try
                        {
                            buttonService.stopLog(uuid, 0);
                        } catch (Exception ignore)
                        {

                        }
                        startDetailActivity();
                    } else {
                        if (mode == ButtonType.BOLT_CONTROL_V2.getValue()) {
                            Intent intent2 = new Intent(LinkActivity.this, SelectBoltActivity.class);
                            intent2.putExtra("serial_number", mSerial);
                            startActivity(intent2);
                        } else {
                            startDetailActivity();
                        }
                    }
                } else if (command == Command.PEDOMETERS_LIST) {
                    doNext();
                } else if (command == Command.BUTTON_CHECK_OWNERSHIP) {
                    doNext();
                }
            } else if (response.getCode() == 601) {

                if (command == Command.EDIT || command == Command.LINK) {
                    Log.d(TAG, "Inside LinkActivity.mReceiver.onReceive - No internet connection, store to local db!");

                    if (command == Command.EDIT) {
                        try
                        {
                            buttonService.stopLog(uuid, 5);
                        } catch (Exception ignore)
                        {

                        }
                    }

                    if (mode == ButtonType.BOLT_CONTROL_V2.getValue()) {
                        Intent intent2 = new Intent(LinkActivity.this, SelectBoltActivity.class);
                        intent2.putExtra("serial_number", mSerial);
                        startActivity(intent2);
                    } else {
                        startDetailActivity();
                    }
                    return;
                } else {
                    DialogUtils.dialogErrorNetwork(this);
                }
            } else if (response.getCode() == 602) {
                // Dialogs for these codes appear only in the foreground, so answers arriving in
                // the background do not pop up over other screens.
                if (isActivityForeground) {
                    DialogUtils.dialogUtilsNotHeader(this, R.string.error_button_not_connected);
                }
            } else if (response.getCode() == 1103) {
                // Code 1103 wipes user data and returns to IntroActivity, as in mApiReceiver.
                ConfigUtils.clearUserData(this);

                Intent intent2 = new Intent(LinkActivity.this, IntroActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent2);
                finish();
            } else {
                if (isActivityForeground) {
                    DialogUtils.dialogUtilsNotHeader(this, R.string.unknown_error);
                }
            }
            // Any code other than 1000 that reaches this point empties the queue, which closes the
            // loading dialog and returns to the list.
            if (response.getCode() != 1000) {
                clearTasks();
            }
        }
    }

    /**
     * Empties the queue and calls doNext, so ending an override always closes its dialog and
     * forces the list.
     */
    private void clearTasks() {
        if (mQueueTask != null) {
            mQueueTask.clear();
        }
        doNext();
    }

    private void startDetailActivity() {
        // A nonzero appId leaves through the satellite launcher or the gallery app's launch intent
        // and reports RESULT_OK.
        if (appId != 0) {
            if (initFromSatellite) {
                SatelliteLauncherActivity.finish(this, mSerial, appId);
            } else {
                ButtonGallery buttonGallery = ButtonGalleryManager.getInstance(this).getButtonGalleryByAppId(appId);
                if (buttonGallery != null) {
                    Intent launchLauncherIntent = this.getPackageManager().getLaunchIntentForPackage(buttonGallery.getPackageName());
                    startActivity(launchLauncherIntent);
                } else {
                    // An unknown gallery app opens the button's detail screen instead.
                    appId = 0;
                    startDetailActivity();
                    return;
                }
                setResult(RESULT_OK);
                finish();
            }
        } else {
            ButtonsDataSource ds = new ButtonsDataSource(this);
            Button button = ds.getButtonBySerial(mSerial);
            // The detail screen opens only when the stored record exists and is no longer LINKING;
            // otherwise an error dialog shows and the activity stays.
            if (button != null && button.getPushState() != PushState.LINKING) {
                Intent intent = new Intent(LinkActivity.this, DetailButtonActivity.class);
                intent.putExtra("serial_number", mSerial);
                intent.putExtra("ota", false);
                intent.putExtra("link_new_or_change_mode", true);
                intent.putExtra("is_activity_tracker_enabled", button.isActivityTracker());
                startActivity(intent);
                finish();
            } else {
                DialogUtils.dialogUtilsNotHeader(this, R.string.unknown_error);
            }
        }
    }

    /**
     * Saved in the bundle as a Serializable, which every enum is.
     */
    private enum ViewState {
        INIT, FINDING, SHOW_LIST, LINKING, OTA,
    }

    private enum Task {
        LOADING, STOP_LOADING, START_ACTIVITY, PEDOMETERS_OWNERSHIP, LINK_OWNERSHIP, EDIT_BUTTON,
        SEND_TO_SERVER
    }


    /**
     * Serials stored locally when onCreate ran; buttons added later are not reflected.
     */
    private Set<String> listSerial;

    /**
     * One instance per scanned button carries that button through two checks: the linking status
     * from ButtonApiAccessService, then an ownership check through ButtonUtil with this instance
     * as the callback.
     */
    public final class ServiceResultReceiver extends ResultReceiver implements ButtonUtil.Callback {
        public ServiceResultReceiver() {
            // With a null Handler, ResultReceiver runs onReceiveResult on the thread that calls
            // send rather than posting it to a Handler.
            super(null);
        }

        public CheckedButton scannedButton;

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Command command = (Command) resultData.getSerializable("command");
            if (command == Command.PEDOMETERS_LINKING_STATUS) {
                // Counted on arrival; the chained and failing paths below take the count back, so
                // each serial is counted once when it finally settles.
                nReceivedRequest++;
                LinkingStatusResponse response =
                        (LinkingStatusResponse) resultData
                                .getSerializable("service_response");

                if (response != null && response.getCode() == 1000) {
                    // A button already listed is not added again.
                    if (mShineDevices.contains(scannedButton)) {
                        return;
                    }
                    scannedButton.setOwnership(response.getLinkingStatus());
                    // Combined with the ACTIVITY branch, any mode except PANIC and CUSTOM marks a
                    // button linked to another account as not linkable and lists it at once. Every
                    // other case goes on to the ownership check.
                    if (mode != ButtonType.ACTIVITY.getValue() && mode != ButtonType.PANIC.getValue() && mode != ButtonType.CUSTOM.getValue()
                            && response.getLinkingStatus() == DeviceOwnership.DeviceOwnershipAlreadyLinkedToAnotherAcc) {
                        Log.d(TAG, "onReceiveResult - !activity, panic, custom");
                        scannedButton.setLinkable(false);
                        scannedButton.setCantLinkReason(getString(R.string.not_linkable_reason_already_linked_to_another_acc));
                    } else if (mode == ButtonType.ACTIVITY.getValue() && response.getLinkingStatus() == DeviceOwnership.DeviceOwnershipAlreadyLinkedToAnotherAcc) {
                        Log.d(TAG, "onReceiveResult - activity");
                        scannedButton.setLinkable(false);
                        scannedButton.setCantLinkReason(getString(R.string.not_linkable_reason_already_linked_to_another_acc));
                    } else {
                        Log.d(TAG, "onReceiveResult - other");
                        Bundle params = new Bundle();
                        params.putString("serial_number", scannedButton.getSerial());
                        // The count is taken back because this serial settles only when the
                        // ownership answer arrives in onReceiveResponse.
                        ButtonUtil.getInstance(getApplicationContext()).sendCommand(Command.BUTTON_CHECK_OWNERSHIP, params, this);
                        nReceivedRequest--;
                        return;
                    }


                    Log.d(TAG, scannedButton.getSerial() + "_" + scannedButton.isLinkable() + "__" + scannedButton.getCantLinkReason());
                    mShineDevices.add(scannedButton);
                    showLv();
                } else {
                    // Only a response carrying last_error frees the serial for a retry and flags a
                    // network error; an error answer without it still counts as settled.
                    String lastError = resultData.getString("last_error");
                    if (lastError != null) {
                        checkedOwnerDeviceSerials.remove(scannedButton.getSerial());
                        nReceivedRequest--;
                        isNetError = true;
                    }
                }

                // Example: three serials were sent; one was listed, one chained and one failed.
                // The count is 1 and the set holds 2; when the chained answer arrives, both are 2,
                // and if the timeout has fired the scan ends.
                if (nReceivedRequest == checkedOwnerDeviceSerials.size() && isReachScanTimeOut) {
                    if (viewState != ViewState.LINKING && viewState != ViewState.OTA) {
                        stopScan();
                    }
                }
            }
        }

        @Override
        public void onReceiveResponse(ButtonApiResponse response) {
            // Counted on arrival; an error answer takes the count back and frees the serial for a
            // retry.
            nReceivedRequest++;
            if (response != null) {
                if (response.getCode() != 1000) {
                    if (response.getCode() == 1103) {
                        ConfigUtils.clearUserData(LinkActivity.this);

                        Intent intent2 = new Intent(LinkActivity.this, IntroActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        finish();
                    }
                    checkedOwnerDeviceSerials.remove(scannedButton.getSerial());
                    nReceivedRequest--;
                    isNetError = true;
                }

                // The ownership branch runs on any response to this command, including one whose
                // code set the error flags above.
                if (response.getCommand() == Command.BUTTON_CHECK_OWNERSHIP) {
                    ButtonLinkOwnership ownership = ((ButtonLinkOwnerShipResponse) response).getStateLinkOwner();
                    ButtonType buttonType = ((ButtonLinkOwnerShipResponse) response).getMode();
                    if (mShineDevices.contains(scannedButton)) {
                        return;
                    }
                    scannedButton.setButtonLinkOwnership(ownership);

                    // In ACTIVITY mode, only a button that is unlinked or linked only to its owner
                    // account can be linked.
                    if (mode == ButtonType.ACTIVITY.getValue()) {
                        if (ownership == ButtonLinkOwnership.ButtonLinkOwnershipNoLinking ||
                                ownership == ButtonLinkOwnership.ButtonLinkOwnershipLinkingOnlyOwnerAccount) {
                            scannedButton.setLinkable(true);
                        } else {
                            scannedButton.setLinkable(false);
                            scannedButton.setCantLinkReason(getString(R.string.error_link_shared_flash));
                        }
                    } else if ((mode == ButtonType.CUSTOM.getValue() || buttonType == ButtonType.CUSTOM)
                            && ownership == ButtonLinkOwnership.ButtonLinkOwnershipLinkingManyAccount) {
                        scannedButton.setLinkable(false);
                        scannedButton.setCantLinkReason(getString(R.string.error_link_shared_flash_many_account));
                    } else if ((mode == ButtonType.PANIC.getValue() || buttonType == ButtonType.PANIC)
                            && ownership == ButtonLinkOwnership.ButtonLinkOwnershipLinkingManyAccount) {
                        scannedButton.setLinkable(false);
                        scannedButton.setCantLinkReason(getString(R.string.error_link_shared_flash_many_account));
                    } else {
                        scannedButton.setLinkable(true);
                    }

                    // Buttons that cannot be linked are listed too, with their reason stored on
                    // the entry.
                    mShineDevices.add(scannedButton);


                    Log.d("TAG", scannedButton.getSerial() + "_" + ownership + "_" + scannedButton.isLinkable() + "__" + scannedButton.getCantLinkReason());

                    showLv();
                }

            } else {
                checkedOwnerDeviceSerials.remove(scannedButton.getSerial());
                nReceivedRequest--;
                isNetError = true;
            }

            if (nReceivedRequest == checkedOwnerDeviceSerials.size() && isReachScanTimeOut) {
                if (viewState != ViewState.LINKING && viewState != ViewState.OTA) {
                    stopScan();
                }
            }
        }

        /**
         * Shows the list as soon as the first button arrives while scanning goes on; during
         * LINKING or OTA only the data changes because the switch does not override.
         */
        private void showLv() {
            if (adapter == null) {
                adapter = new ScannedButtonAdapter(mShineDevices);
                scannedButtonList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            refreshViewState(ViewState.SHOW_LIST, false);
        }
    }
}
