package com.evlaria.link.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ListButtonAdapter;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.models.ButtonProfile;
import com.evlaria.link.models.OtaEvent;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.LoginUtils;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in home screen: the linked buttons with their live state and firmware updates, the way
 * to link another button, and signing out.
 */
public class ListButtonActivity extends BaseActivity implements ButtonUtil.Callback {

    private static final String ACTION_COMMAND = "com.evlaria.link.message.command";

    /** The modes a new button can be linked in, with their names. */
    private static final ButtonType[] LINK_MODES = {ButtonType.MUSIC_V2, ButtonType.SELFIE_V2,
            ButtonType.PRESENTATION_V2, ButtonType.ACTIVITY, ButtonType.CUSTOM, ButtonType.PANIC,
            ButtonType.BOLT_CONTROL_V2};
    private static final int[] LINK_MODE_NAMES = {R.string.activity_choose_mode_music_remote_text_view,
            R.string.activity_choose_mode_selfie_button_text_view, R.string.activity_choose_mode_preso_clicker_text_view,
            R.string.activity_choose_mode_activity_tracker_text_view, R.string.activity_choose_mode_custom_text_view,
            R.string.activity_choose_mode_panic_text_view, R.string.activity_choose_mode_bolt_control_text_view};

    private final List<ButtonProfile> profiles = new ArrayList<>();
    private ListButtonAdapter adapter;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlaria.link.ota.event".equals(action)) {
                OtaEvent otaEvent = Parcels.unwrap(intent.getParcelableExtra("ota_process"));
                ButtonProfile profile = findProfile(otaEvent.getSerial());
                if (profile != null) {
                    if (!profile.isOta()) {
                        profile.setIsOta(true);
                        profile.setIsOtaFail(false);
                        adapter.notifyDataSetChanged();
                    }
                    if (profile.progressWheel != null) {
                        profile.progressWheel.setProgress((int) (otaEvent.getProcess() * 3.6));
                    }
                }
                return;
            }
            ButtonProfile profile;
            if ("com.evlaria.link.event".equals(action)) {
                ButtonEvent event = Parcels.unwrap(intent.getParcelableExtra("event"));
                profile = findProfile(event.getSerial());
                if (profile != null && event.getTask() == SyncTask.UPDATE_FIRMWARE) {
                    boolean succeed = intent.getBooleanExtra("is_ota_succeed", false);
                    profile.setIsOta(false);
                    profile.setIsOtaFail(!succeed);
                    profile.setIsLatestFirmware(succeed);
                }
            } else {
                profile = findProfile(intent.getStringExtra("serial_number"));
                if (profile != null) {
                    profile.setIsLatestFirmware(intent.getBooleanExtra("is_latest_firmware", false));
                    profile.setWristFlickEnabled(intent.getBooleanExtra("wrist_flick", false));
                    profile.setSupportActivityTagging(intent.getBooleanExtra("is_firmware_support_activity_tagging", false));
                }
            }
            if (profile != null && intent.hasExtra("state")) {
                profile.setHidState(intent.getIntExtra("state", 0));
                profile.setGattState(intent.getIntExtra("gattState", 0));
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_button);
        showBackBtn = false;
        initActionBarTitle();
        adapter = new ListButtonAdapter(profiles, this);
        ((ListView) findViewById(R.id.activity_list_button_list_view)).setAdapter(adapter);
        findViewById(R.id.activity_list_button_button_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseModeAndLink();
            }
        });
        // Opened from the separation notification too: the alert's ringing stops once the user is here.
        Intent stopRing = new Intent(ACTION_COMMAND);
        stopRing.putExtra("command", Command.STOP_RING_SEPARATION);
        sendBroadcast(stopRing);
        // The user's buttons and the gallery's apps from the server; each reply is merged, then drawn.
        ButtonUtil.getInstance(this).sendCommand(Command.LIST, null, this);
        ButtonUtil.getInstance(this).sendCommand(Command.BUTTON_GALLERY_LIST, null, this);
    }

    /** LocalDbUtil has merged the reply into the database (and the gallery entry) by now. */
    @Override
    public void onReceiveResponse(ButtonApiResponse response) {
        ButtonGalleryManager.getInstance(this).load(this);
        loadButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadButtons();
        IntentFilter filter = new IntentFilter("com.evlaria.link.message.answer");
        filter.addAction("com.evlaria.link.ota.event");
        filter.addAction("com.evlaria.link.event");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
        Intent intent = new Intent(ACTION_COMMAND);
        intent.putExtra("command", Command.LIST_CONNECTED);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        adapter.clearAndStopAnimation();
        // Progress events missed while away are not replayed; the next one marks the row again.
        adapter.resetButtonOta();
        super.onPause();
    }

    private void loadButtons() {
        List<ButtonProfile> stale = new ArrayList<>(profiles);
        profiles.clear();
        for (Button button : new ButtonsDataSource(this).getAllButtons()) {
            ButtonProfile profile = new ButtonProfile(button.getSerialNum(), button.getMode().getValue(), 0,
                    button.getModel(), button.isEnableWristFlick());
            int known = stale.indexOf(profile);
            profiles.add(known >= 0 ? stale.get(known) : profile);
        }
        adapter.notifyDataSetChanged();
    }

    private ButtonProfile findProfile(String serial) {
        for (ButtonProfile profile : profiles) {
            if (profile.getSerial().equals(serial)) {
                return profile;
            }
        }
        return null;
    }

    private void chooseModeAndLink() {
        String[] names = new String[LINK_MODE_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(LINK_MODE_NAMES[i]);
        }
        new AlertDialog.Builder(this).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ListButtonActivity.this, LinkActivity.class);
                intent.putExtra("mode", LINK_MODES[which].getValue());
                startActivity(intent);
            }
        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_list_button, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activity_list_button_menu_sign_out) {
            signOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Signs out on the server, disconnects every button and forgets the user. */
    private void signOut() {
        ConfigDataSource config = new ConfigDataSource(this);
        new LoginUtils(getApplicationContext()).logoutUser(config.getConfigByKey(ConfigUtils.KEY_TOKEN));
        Intent logOut = new Intent(ACTION_COMMAND);
        logOut.putExtra("command", Command.LOG_OUT);
        sendBroadcast(logOut);
        config.delete(ConfigUtils.KEY_TOKEN);
        config.delete(ConfigUtils.KEY_EMAIL);
        config.delete(ConfigUtils.KEY_USER_ID);
        ConfigUtils.clearUserData(this);
        Intent intent = new Intent(this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
