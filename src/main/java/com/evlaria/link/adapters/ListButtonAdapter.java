/*
 * Binds a list of button profiles to list-view rows, each showing the device's mode label and
 * icon, its connection and OTA state, custom gesture mappings and a separation-alert badge. For
 * each row, getView looks up the stored Button by serial and picks labels and an icon from its
 * mode. When earlier profiles share that mode it adds a number, then chooses among the
 * OTA-in-progress, normal and OTA-failed layouts. Row views live in recycled ButtonItem holders,
 * and each bound holder is recorded so clearAndStopAnimation can cancel the pulse timers they run.
 * Taps open the detail or separation screen, or broadcast a play-animation command for that
 * serial.
 */
package com.evlaria.link.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlaria.link.R;
import com.evlaria.link.customs.CirclePulse;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonGallery;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.models.ButtonProfile;
import com.evlaria.link.ui.DetailButtonActivity;
import com.evlaria.link.ui.SeparationActivity;
import com.evlaria.link.utils.ButtonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter whose rows are driven by the profile list, while per-device mode, mappings and alert
 * settings are read from the database at bind time.
 */
public class ListButtonAdapter extends BaseAdapter
{
    private static final String TAG = ListButtonAdapter.class.getSimpleName();
    /**
     * The caller's list, held by reference, so changes to it show up once the list view rebinds
     * its rows.
     */
    private List<ButtonProfile> buttonProfileList;
    /**
     * Every holder passed through getView, appended on each bind, so the same holder can appear
     * many times; only clearAndStopAnimation empties it.
     */
    private List<ButtonItem> buttonItems = new ArrayList<ButtonItem>();
    private Context mContext;

    public ListButtonAdapter(List<ButtonProfile> buttonProfileList, Context context)
    {
        this.buttonProfileList = buttonProfileList;
        this.mContext = context;
    }

    /**
     * Callback shape for reporting a tapped row together with its profile and the stored Button
     * for that serial.
     */
    public interface ItemSelectedCallback
    {
        public void onItemSelected(View view, ButtonProfile profile, Button button);
    }

    @Override
    public int getCount()
    {
        return buttonProfileList.size();
    }

    @Override
    public ButtonProfile getItem(int position)
    {
        return buttonProfileList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * Counts profiles strictly before pos whose raw type equals type's value; e.g. types [SELFIE,
     * MUSIC, SELFIE] with pos 2 and SELFIE give 1. It compares the profile's own type, not the
     * stored Button's mode.
     */
    private int getNumModeButtonBefore(int pos, ButtonType type)
    {
        int retVal = 0;
        for (int i = 0; i < buttonProfileList.size() && i < pos; ++i) {
            ButtonProfile profile = buttonProfileList.get(i);
            if (profile.getType() == type.getValue()) {
                retVal++;
            }
        }
        return retVal;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final View finalConvertView;
        final ButtonItem item;

        // Holder pattern: a fresh row inflates its layout and caches child views in a ButtonItem
        // tag, and a recycled row reuses that tag, so every branch below must set each view it
        // shows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_button, null);

            item = new ButtonItem();
            item.mType = (TextView) convertView.findViewById(R.id.name);
            item.mTypeBelow = (TextView) convertView.findViewById(R.id.name_below);
            item.mStatus = (TextView) convertView.findViewById(R.id.status);
            item.icon = (ImageView) convertView.findViewById(R.id.icon);
            item.otaIcon = (ImageView) convertView.findViewById(R.id.ota_icon);
            item.btn = (ImageView) convertView.findViewById(R.id.button);
            item.progressWheel = (ProgressWheel) convertView.findViewById(R.id.process);
            item.groupOta = convertView.findViewById(R.id.group_ota);
            item.root = convertView.findViewById(R.id.root);
            item.curActivityTracker = (ImageView) convertView.findViewById(R.id.current_activity_tracker);
            item.circlePulse = (CirclePulse) convertView.findViewById(R.id.circle_pulse);
            // The pulse starts at half the button image height, so its rings grow outward from the
            // button's edge.
            item.circlePulse.setStartingRadius(item.btn.getLayoutParams().height / 2);
            item.mappingView = (ViewGroup) convertView.findViewById(R.id.mapping);
            item.separationView = (ViewGroup) convertView.findViewById(R.id.separation);

            convertView.setTag(item);
        }
        else {
            item = (ButtonItem) convertView.getTag();
        }

        // Recorded on every bind, including rebinds of an already recorded holder, so
        // clearAndStopAnimation can reach every timer this adapter may have started.
        buttonItems.add(item);

        finalConvertView = convertView;

        final ButtonProfile device = getItem(position);
        Log.v("serial", "" + device.getSerial().charAt(3));
        // Background and OTA icon images are chosen from the serial alone, before and independent
        // of the stored mode.
        ButtonUtil.ButtonResource resource = ButtonUtil.getInstance(convertView.getContext()).getButtonResource(device.getSerial());
        item.btn.setImageResource(resource.background);
        item.otaIcon.setImageResource(resource.otaIcon);

        ButtonsDataSource ds = new ButtonsDataSource(parent.getContext());
        // Null when no Button is stored for this serial; the row then gets the NONE label and no
        // mapping, tracker or separation views.
        final Button button = ds.getButtonBySerial(device.getSerial());

        // Set only when a stored Button exists but is not connected; later it decides whether the
        // pulse timer runs or is stopped.
        boolean connecting = false;
        if (button != null) {
            // Connected rows are fully opaque with a running pulse; connecting rows are faded to a
            // quarter opacity and the pulse is hidden and stopped. With no stored Button neither
            // branch runs.
            if (device.isConnected(button.getMappings())) {
                item.mStatus.setText("");
                item.root.setAlpha(1f);
                item.circlePulse.setVisibility(View.VISIBLE);
                item.circlePulse.play();
                Log.i("+A ListButton", "Device isConnected");
            }
            else {
                item.mStatus.setText(R.string.status_connecting);
                connecting = true;
                item.root.setAlpha(0.25f);
                item.circlePulse.setVisibility(View.GONE);
                item.circlePulse.stop();
                Log.i("+A ListButton", "Device Connecting");
            }
        }

        // With no stored Button the mode falls back to NONE, so the switch never reads from a null
        // button except in the ThirdPartyApp case, which is only reached when a Button exists.
        ButtonType type = button == null ? ButtonType.NONE : button.getMode();
        switch (type) {
            case NONE:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_unknown_text_view, item);
                item.icon.setImageResource(R.drawable.ic_custom_device_list);
                break;

            // V2 and original variants share a label, but the numbering below counts only profiles
            // of the original type.
            case SELFIE_V2:
            case SELFIE:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_selfie_button_text_view, item);
                int totalSelfieButton = getNumModeButtonBefore(position, ButtonType.SELFIE);
                // Numbering starts at the second device of a mode: one earlier SELFIE profile
                // makes the second line end in "(2)", and the first device keeps a bare label.
                if (totalSelfieButton > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalSelfieButton + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_selfie_button);
                break;
            case MUSIC_V2:
            case MUSIC:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_music_remote_text_view, item);
                int totalMusicButton = getNumModeButtonBefore(position, ButtonType.MUSIC);
                if (totalMusicButton > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalMusicButton + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_music_remote);
                break;
            case ACTIVITY:
                int totalNumActivity = getNumModeButtonBefore(position, ButtonType.ACTIVITY);
                splitStringTwoLines(convertView, R.string.activity_choose_mode_activity_tracker_text_view, item);
                if (totalNumActivity > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalNumActivity + 1));
                }

                item.icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                break;
            case SILVRETTA_TRACKER:
                // The text set here is replaced right after by splitStringTwoLines with the same
                // resource.
                item.mType.setText(R.string.activity_choose_mode_silvretta_text_view);
                int totalSilvretta = getNumModeButtonBefore(position, ButtonType.SILVRETTA_TRACKER);
                splitStringTwoLines(convertView, R.string.activity_choose_mode_silvretta_text_view, item);

                if (totalSilvretta > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalSilvretta + 1));
                }

                item.icon.setImageResource(R.drawable.ic_devices_activity_tracker_silvretta);
                break;
            case BMW_TRACKER:
                // BMW and PLUTO rows use a single line, so the number is appended to the top label
                // and the second line is hidden.
                int totalBmwTracker = getNumModeButtonBefore(position, ButtonType.BMW_TRACKER);
                item.mType.setText(R.string.bmw_name);
                item.mTypeBelow.setVisibility(View.GONE);
                if (totalBmwTracker > 0) {
                    item.mType.setText(mContext.getResources().getString(R.string.bmw_name) + String.format("(%d)", totalBmwTracker + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                break;
            case PLUTO_TRACKER:
                item.mType.setText(R.string.shine);
                int totalNum = getNumModeButtonBefore(position, ButtonType.PLUTO_TRACKER);
                if (totalNum > 0) {
                    item.mType.setText(mContext.getResources().getString(R.string.shine) + String.format("(%d)", totalNum + 1));
                }
                item.mTypeBelow.setVisibility(View.GONE);
                // Hidden here, and renderMapping hides it again later for any mode other than
                // CUSTOM.
                item.mappingView.setVisibility(View.GONE);
                item.icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                break;
            case SWAROVSKI_TRACKER:
                // Both lines are set directly instead of split from one resource, and the second
                // line is forced visible because a recycled holder may have hidden it.
                int totalSwaTracker = getNumModeButtonBefore(position, ButtonType.SWAROVSKI_TRACKER);
                item.mType.setText(R.string.swarovski);
                item.mTypeBelow.setText(R.string.swarovski_shine);
                item.mTypeBelow.setVisibility(View.VISIBLE);
                if (totalSwaTracker > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalSwaTracker + 1));
                }
                item.icon.setImageResource(R.drawable.ic_activity_tracker_devices_swarovski);
                break;
            case PRESENTATION_V2:
            case PRESENTATION:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_preso_clicker_text_view, item);
                int numCustomModeButtonBefore = getNumModeButtonBefore(position, ButtonType.PRESENTATION);
                if (numCustomModeButtonBefore > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", numCustomModeButtonBefore + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_preso_clicker);
                break;
            case PANIC:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_panic_text_view, item);
                int totalPanicButton = getNumModeButtonBefore(position, ButtonType.PANIC);
                if (totalPanicButton > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalPanicButton + 1));
                }

                item.icon.setImageResource(R.drawable.ic_devices_panic_button);
                break;
            case FIND_MY_PHONE:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_find_my_phone_text_view, item);
                item.icon.setImageResource(R.drawable.ic_devices_find_my_phone);
                break;
            case BOLT_CONTROL_V2:
            case BOLT_CONTROL:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_bolt_control_text_view, item);
                int totalBoltControl = getNumModeButtonBefore(position, ButtonType.BOLT_CONTROL);
                if (totalBoltControl > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalBoltControl + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_bolt_flash);
                break;
            case CUSTOM:
                splitStringTwoLines(convertView, R.string.activity_choose_mode_custom_text_view, item);
                int totalCustomButton = getNumModeButtonBefore(position, ButtonType.CUSTOM);
                if (totalCustomButton > 0) {
                    item.mTypeBelow.setText(item.mTypeBelow.getText() + String.format("(%d)", totalCustomButton + 1));
                }
                item.icon.setImageResource(R.drawable.ic_devices_cutom_button);
                break;
            // Label and logo come from the gallery entry for the stored app id; an unknown id
            // falls back to the same label and icon as NONE.
            case ThirdPartyApp:
                int appId = button.getAppId();

                ButtonGallery buttonGallery = ButtonGalleryManager.getInstance(convertView.getContext()).getButtonGalleryByAppId(appId);
                if (buttonGallery == null) {
                    splitStringTwoLines(convertView, R.string.activity_choose_mode_unknown_text_view, item);
                    item.icon.setImageResource(R.drawable.ic_custom_device_list);
                }
                else {
                    // Joining with a newline makes splitStringTwoLines split on it, giving the app
                    // name on the top line and the localized button word below.
                    splitStringTwoLines(convertView, buttonGallery.getAppName() + "\n"
                            + convertView.getContext().getString(R.string.button), item);
                    // The logo loads asynchronously into the icon, with a placeholder during
                    // loading, a large corner radius that rounds it into a circle, and memory and
                    // disk caching.
                    ImageLoader.getInstance()
                            .displayImage(
                                    buttonGallery.getLogoUrl(),
                                    item.icon,
                                    new DisplayImageOptions.Builder()
                                            .displayer(new RoundedBitmapDisplayer(1000))
                                            .cacheInMemory(true)
                                            .cacheOnDisk(true)
                                            .showImageOnLoading(R.drawable.ic_device_detail_3rd_default)
                                            .build());
                }
                break;
            default:
                // Clears label and icon so a recycled row does not keep the previous device's
                // content.
                item.mType.setText("");
                item.mTypeBelow.setText("");
                item.icon.setImageDrawable(null);
                break;
        }

        String buttonName;
        // Name taken from whichever line carries the numbered label: the top line for the
        // single-line BMW and PLUTO rows, the second line otherwise.
        if (type == ButtonType.PLUTO_TRACKER || type == ButtonType.BMW_TRACKER)
            buttonName = String.valueOf(item.mType.getText());
        else
            buttonName = String.valueOf(item.mTypeBelow.getText());

        // Stored on the profile because the row click reads it back as the "name" extra.
        device.setButtonName(buttonName);

        if (button != null) {
            item.renderMapping(button.getMode(), button.getMappings());
        }
        else {
            item.mappingView.setVisibility(View.GONE);
        }

        // Three exclusive states: OTA in progress shows the spinner and hides the button, a normal
        // state shows the button, and an OTA failure swaps the OTA icon for an exclamation mark.
        if (device.isOta()) {
            item.circlePulse.setVisibility(View.GONE);
            item.progressWheel.setVisibility(View.VISIBLE);
            // Checked first so a rebind during an update does not restart a spinner already
            // running.
            if (!item.progressWheel.isSpinning()) {
                item.progressWheel.startSpinning();
            }
            item.groupOta.setVisibility(View.VISIBLE);
            item.btn.setVisibility(View.GONE);
        }
        else if (!device.isOtaFail()) {
            // Restarts the pulse timer each time a connected row is bound, so a recycled holder
            // drives only one timer.
            if (!connecting) {
                item.circlePulse.setVisibility(View.VISIBLE);
                item.startAnimation(finalConvertView.getContext());
            }
            else {
                item.stopRender();
            }
            item.btn.setVisibility(View.VISIBLE);
            item.curActivityTracker.setVisibility(View.VISIBLE);
            item.groupOta.setVisibility(View.GONE);
        }
        else {

            // The spinner is stopped before it is hidden, so a recycled row that was mid-update
            // stops spinning.
            if (item.progressWheel.isSpinning()) {
                item.progressWheel.stopSpinning();
            }

            item.progressWheel.setVisibility(View.GONE);

            item.otaIcon.setImageResource(R.drawable.ic_setup_ble_exclamation_mark);
            item.groupOta.setVisibility(View.VISIBLE);
            item.btn.setVisibility(View.GONE);
            item.curActivityTracker.setVisibility(View.GONE);
            item.circlePulse.setVisibility(View.GONE);
        }

        if (button != null) {
            // Runs after the OTA branches and overrides the tracker-marker visibility they set;
            // e.g. a normal row first shows the marker, then hides it if this Button is not the
            // current tracker.
            item.curActivityTracker.setVisibility(button.isCurrentTracker() ? View.VISIBLE : View.GONE);
            Log.d(TAG, "isCurrentTracker=" + button.isCurrentTracker());

            // The badge shows only when the alert is enabled and an attachment name is set;
            // renderSeparationAlert hides it for an empty name.
            if (button.isEnableSeparationAlert()) {
                Log.e("Listbtn", "render SeparationAlert " + button.getAttachedName() + "_" + button.getRingToneName());
                item.renderSeparationAlert(button.getAttachedName());
            }
            else {
                item.separationView.setVisibility(View.GONE);
            }
        }
        else {
            item.curActivityTracker.setVisibility(View.GONE);
            item.separationView.setVisibility(View.GONE);
        }

        // The profile keeps references to this row's OTA views; since holders are recycled, these
        // point at whichever row last bound this profile.
        device.groupOta = item.groupOta;
        device.progressWheel = item.progressWheel;
        device.btn = item.btn;

        item.root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Extras are read when the row is tapped, so OTA state and name reflect the
                // profile at that moment; the activity-tracker flag is false when no Button is
                // stored.
                Intent intent = new Intent(finalConvertView.getContext(), DetailButtonActivity.class);
                intent.putExtra("serial_number", device.getSerial());
                intent.putExtra("ota", device.isOta());
                intent.putExtra("is_activity_tracker_enabled", button != null ? button.isActivityTracker() : false);
                intent.putExtra("name", device.getButtonName());
                intent.putExtra("is_latest_firmware", device.isLatestFirmware());
                intent.putExtra("wrist_flick", device.getWristFlickEnabled());
                intent.putExtra("is_firmware_support_activity_tagging", device.isSupportActivityTagging());
                finalConvertView.getContext().startActivity(intent);
            }
        });

        // Position is carried in the view tag and read at click time to fetch the current
        // profile's serial.
        item.separationView.setTag(position);
        item.separationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "onClick - separationView");
                Context context = view.getContext();
                Intent intent = new Intent(context, SeparationActivity.class);
                intent.putExtra("serial_number", getItem((Integer) view.getTag()).getSerial());
                context.startActivity(intent);
            }
        });

        item.btn.setTag(position);
        item.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                Log.i("+ A Play Animation", getItem((Integer) view.getTag()).getSerial());
                // Sends an implicit broadcast with a custom action carrying the PLAY_ANIMATION
                // command and the target serial for a receiver to act on.
                Intent intent = new Intent();
                intent.putExtra("command", Command.PLAY_ANIMATION);
                intent.putExtra("serial_number", getItem((Integer) view.getTag()).getSerial());
                intent.setAction("com.evlaria.link.message.command");
                view.getContext().sendBroadcast(intent);
            }
        });

        return convertView;
    }

    /**
     * Resolves the string resource, then applies the same split rules as the String overload.
     */
    public void splitStringTwoLines(View contextView, int stringID, ButtonItem item)
    {
        splitStringTwoLines(contextView, contextView.getResources().getString(stringID), item);
    }

    /**
     * Splits a label across the two text views. It splits on newlines unless there are none and
     * there are spaces; "Selfie Button" becomes "Selfie" over "Button", and "A\nB C" becomes "A"
     * over "B C". Parts after the second are dropped, and a single part hides the second line.
     */
    public void splitStringTwoLines(View contextView, String string, ButtonItem item)
    {
        String[] strSplitsN = string.split("\n");
        String[] strSplitsS = string.split(" ");
        String[] strSplits;
        if (strSplitsN.length <= 1 && strSplitsN.length < strSplitsS.length) {
            strSplits = string.split(" ");
        }
        else {
            strSplits = string.split("\n");
        }

        // Covers a split that yields no parts by showing the whole string on the top line.
        if (strSplits.length <= 0) {
            item.mType.setText(string);
            item.mTypeBelow.setText("");
            item.mTypeBelow.setVisibility(View.GONE);
        }
        else if (strSplits.length == 1) {
            item.mType.setText(strSplits[0]);
            item.mTypeBelow.setText("");
            item.mTypeBelow.setVisibility(View.GONE);
        }
        else {
            item.mType.setText(strSplits[0]);
            item.mTypeBelow.setText(strSplits[1]);
            item.mTypeBelow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the timers of every recorded holder and forgets them; repeated entries are harmless
     * because cancelling a Timer again has no effect.
     */
    public void clearAndStopAnimation()
    {
        for (ButtonItem item : buttonItems) {
            item.stopRender();
        }
        buttonItems.clear();
    }

    /**
     * Clears the OTA flag on every profile; rows change only when the list view rebinds them,
     * which this method does not trigger.
     */
    public void resetButtonOta()
    {
        for (ButtonProfile profile : buttonProfileList) {
            profile.setIsOta(false);
        }
    }

    /**
     * View holder for one row, which also owns that row's pulse-animation timer.
     */
    private class ButtonItem
    {
        private Timer timer;
        private TimerTask timerTask;
        /**
         * Indexed by a gesture's ordinal: ordinals 1 to 4 map to the single, double, triple and
         * long press icons, and a 0 entry means that gesture has no icon slot.
         */
        private int GESTURE_IMGV_ID_ARRAY[] = {
                0, R.id.mapping_single_press,
                R.id.mapping_double_press, R.id.mapping_triple_press,
                R.id.mapping_long_press, 0
        };

        TextView mType;
        TextView mTypeBelow;
        TextView mStatus;
        ImageView icon;
        ImageView btn;
        ImageView otaIcon;
        ProgressWheel progressWheel;
        View groupOta;
        View root;
        CirclePulse circlePulse;
        ImageView curActivityTracker;
        ViewGroup mappingView;

        ViewGroup separationView;

        /**
         * Cancels any timer this holder already runs, then starts a new one that redraws the pulse
         * at once and every 35 ms after. The context must be an Activity, because ticks run on a
         * background thread and hop to the UI thread through runOnUiThread.
         */
        public void startAnimation(Context context)
        {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timerTask = new TimerTask() {

                @Override
                public void run()
                {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            circlePulse.updateVisualizer();
                        }
                    });
                }

            };
            timer.schedule(timerTask, 0, 35);
        }

        /**
         * Cancels both the timer and its task; safe to call repeatedly or before any animation
         * started.
         */
        public void stopRender()
        {
            if (timer != null) {
                timer.cancel();
            }

            if (timerTask != null) {
                timerTask.cancel();
            }
        }

        /**
         * Shows gesture icons only for CUSTOM mode with a non-null mapping list; any other mode or
         * a null list hides the strip.
         */
        public void renderMapping(ButtonType mode, List<Mapping> mappingList)
        {
            if (mappingList == null || mode != ButtonType.CUSTOM) {
                mappingView.setVisibility(View.GONE);
            }
            else {
                // Reset all gesture id
                for (int i = 1; i <= 4; ++i) {
                    ImageView imgV = (ImageView) mappingView.findViewById(GESTURE_IMGV_ID_ARRAY[i]);
                    imgV.setImageResource(R.drawable.ic_devices_custom_commands_empty);
                }

                // render gesture icon, picked by the action id range
                for (Mapping mapping : mappingList) {
                    ImageView imgV;
                    int action = mapping.getAction();
                    int action_res_id;
                    // Ranges are tested in order, so the first match wins: actions up to 199 get
                    // the music icon and 200 to 299 the selfie icon. Five exact values and 301 to
                    // 303 come next, then 601 to 698, and anything else stays empty. For example,
                    // 302 passes the first two tests and lands on the presentation icon.
                    if (action <= 199) {
                        action_res_id = R.drawable.ic_devices_custom_commands_music;
                    }
                    else if (action <= 299) {
                        action_res_id = R.drawable.ic_devices_custom_commands_selfie;
                    }
                    else if (action == 505) {
                        action_res_id = R.drawable.ic_devices_custom_commands_ringmyphone;
                    }
                    else if (action == 503) {
                        action_res_id = R.drawable.ic_devices_custom_commands_yo;
                    }
                    else if (action == 502) {
                        action_res_id = R.drawable.ic_devices_custom_commands_ift;
                    }
                    else if (action == 504) {
                        action_res_id = R.drawable.ic_devices_custom_commands_harmony;
                    }
                    else if (action == 401) {
                        action_res_id = R.drawable.ic_devices_custom_commands_time_progress;
                    }
                    else if (action >= 301 && action <= 303) {
                        action_res_id = R.drawable.ic_devices_custom_commands_preso_clicker;
                    }
                    else if (action > 600 && action < 699) {
                        action_res_id = R.drawable.ic_devices_custom_commands_bolt_switch;
                    }
                    else {
                        action_res_id = R.drawable.ic_devices_custom_commands_empty;
                    }
                    // Several mappings for the same gesture overwrite one another, so the last one
                    // in the list sets the icon.
                    int imgV_id = GESTURE_IMGV_ID_ARRAY[mapping.getGesture().ordinal()];
                    if (imgV_id != 0) {
                        imgV = (ImageView) mappingView.findViewById(imgV_id);
                        imgV.setImageResource(action_res_id);
                    }
                }

                mappingView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Chooses a badge icon by attachment name; an empty name hides the badge, and an
         * unrecognized name falls back to the favorite icon.
         */
        private void renderSeparationAlert(String attach_name)
        {
            if (TextUtils.isEmpty(attach_name)) {
                separationView.setVisibility(View.GONE);
            }
            else {
                int res_id = -1;
                if (attach_name.equals("key")) {
                    res_id = R.drawable.ic_separation_alert_key;
                }
                else if (attach_name.equals("keys")) {
                    res_id = R.drawable.ic_separation_alert_keys;
                }
                else if (attach_name.equals("car_key")) {
                    res_id = R.drawable.ic_separation_alert_car_key;
                }
                else if (attach_name.equals("carabiner")) {
                    res_id = R.drawable.ic_separation_alert_carabiner;
                }
                else if (attach_name.equals("wallet")) {
                    res_id = R.drawable.ic_separation_alert_wallet;
                }
                else if (attach_name.equals("long_wallet")) {
                    res_id = R.drawable.ic_separation_alert_long_wallet;
                }
                else if (attach_name.equals("purse")) {
                    res_id = R.drawable.ic_separation_alert_purse;
                }
                else if (attach_name.equals("briefcase")) {
                    res_id = R.drawable.ic_separation_alert_briefcase;
                }
                else if (attach_name.equals("backpack")) {
                    res_id = R.drawable.ic_separation_alert_backpack;
                }
                else if (attach_name.equals("favorite")) {
                    res_id = R.drawable.ic_separation_alert_favorite;
                }
                else {
                    res_id = R.drawable.ic_separation_alert_favorite;
                }

                // Every non-empty name has set res_id by this point, so the badge is always shown
                // here.
                if (res_id != -1) {
                    Log.e("attach", "id " + res_id);
                    ImageView imgV = (ImageView) separationView.findViewById(R.id.separation_icon);
                    imgV.setImageResource(res_id);
                    separationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
