/*
 * Shows scanned button devices in a list, drawing each CheckedButton with one of two row layouts:
 * a device whose mode is null gets the item_scan_button layout with a ButtonItem holder, and any
 * other device gets the item_button layout with a ButtonItemLinked holder. getView picks the
 * layout, reuses a recycled row only when its tag holds the matching holder type, and then asks
 * that holder to render the device. Each holder runs its own Timer that keeps redrawing its
 * CirclePulse on the UI thread. getView records every holder it renders, so clearAndStopAnimation
 * can cancel those timers, which otherwise keep firing.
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
import com.evlaria.link.models.CheckedButton;
import com.evlaria.link.utils.ButtonUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScannedButtonAdapter extends BaseAdapter {
    /**
     * The caller's list is kept as is, so getCount and getItem always read its current contents.
     */
    private List<CheckedButton> mShineDevices;
    /**
     * Holds every holder handed out by getView, so clearAndStopAnimation can stop their timers; a
     * recycled holder is added again each time it is rendered.
     */
    private List<BaseItem> buttonItems = new ArrayList<BaseItem>();

    public ScannedButtonAdapter(List<CheckedButton> shineDevices) {
        mShineDevices = shineDevices;
    }

    @Override
    public int getCount() {
        return mShineDevices.size();
    }

    @Override
    public CheckedButton getItem(int position) {
        return mShineDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedButton buttonProfile = getItem(position);
        BaseItem button = null;
        boolean isNeedInflate = false;

        // A recycled row is reused only if its tag holds the holder type for this device's mode;
        // for example, a row last used for a null-mode device holds a ButtonItem and is inflated
        // anew when the next device has a mode.
        if (convertView == null) {
            isNeedInflate = true;
        } else {
            Object btnItem = convertView.getTag();
            if (buttonProfile.getMode() == null && !(btnItem instanceof ButtonItem)) {
                isNeedInflate = true;
            } else if (buttonProfile.getMode() != null && !(btnItem instanceof ButtonItemLinked)) {
                isNeedInflate = true;
            }
        }
        if (isNeedInflate) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (buttonProfile.getMode() == null) {
                convertView = ButtonItem.inflate(inflater);
            } else {
                convertView = ButtonItemLinked.inflate(inflater);
            }
        }
        // Both inflate methods set their holder as the view tag, so this cast holds for new and
        // reused rows alike.
        button = (BaseItem) convertView.getTag();
        buttonItems.add(button);
        // The mode is tested again so the render call matches the holder type chosen above.
        if (buttonProfile.getMode() == null) {
            ((ButtonItem) button).render(buttonProfile, convertView.getContext());
        } else {
            ((ButtonItemLinked) button).render(buttonProfile, convertView.getContext());
        }
        return convertView;
    }

    /**
     * Clear all button item, then stop all animation on render
     */
    public void clearAndStopAnimation() {
        // Cancels the pulse timer of each rendered holder; a holder listed twice just gets
        // cancelled twice.
        for (BaseItem baseItem : buttonItems) {
            baseItem.stopRender();
        }
        // Emptying the list means a later call does not touch holders whose rows were already
        // cleared.
        buttonItems.clear();
    }

    /**
     * Row holder for devices whose mode is null: name, background icon, lock icon, distance text
     * and a pulse ring.
     */
    private static class ButtonItem extends BaseItem {

        TextView mName;
        ImageView icon;
        ImageView iconLocked;
        TextView status;
        CirclePulse circlePulse;

        public void startAnimation(final Context context) {
            // A recycled holder may still have a timer from its previous render; cancelling it
            // first stops two timers from driving the same pulse.
            if (timer != null) timer.cancel();
            timer = new Timer();
            // The task runs on the Timer's own thread, but views may only be changed on the UI
            // thread, hence runOnUiThread; the context must be an Activity or the cast fails when
            // the task first runs.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            circlePulse.updateVisualizer();
                        }
                    });
                }
            };
            // First tick at once, then every 70 ms, so roughly 14 pulse frames per second.
            timer.schedule(timerTask, 0, 70);
        }

        public static View inflate(LayoutInflater inflater) {
            // Inflated without a parent, so the row's root layout parameters from the XML are not
            // applied against the list.
            View convertView = inflater.inflate(R.layout.item_scan_button, null);
            ButtonItem item = new ButtonItem();
            item.mName = (TextView) convertView.findViewById(R.id.name);
            item.status = (TextView) convertView.findViewById(R.id.status);
            item.icon = (ImageView) convertView.findViewById(R.id.icon);
            item.iconLocked = (ImageView) convertView.findViewById(R.id.icon_locked);
            item.circlePulse = (CirclePulse) convertView.findViewById(R.id.circle_pulse);
            // The pulse starts at the icon's edge: an icon 120 px tall gives a starting radius of
            // 60.
            item.circlePulse.setStartingRadius(item.icon.getLayoutParams().height / 2);
            convertView.setTag(item);
            return convertView;
        }

        public void render(CheckedButton buttonProfile, Context context) {
            // The lock icon is shown only for devices that cannot be linked.
            if (buttonProfile.isLinkable()) {
                iconLocked.setVisibility(View.GONE);
            } else {
                iconLocked.setVisibility(View.VISIBLE);
            }
            // The name and background image come from ButtonUtil, looked up by the device serial.
            ButtonUtil.ButtonResource resource = ButtonUtil.getInstance(context).getButtonResource(buttonProfile.getSerial());
            mName.setText(resource.name);
            icon.setImageResource(resource.background);
            int rssi = buttonProfile.getLastRssi();
            // Restarted on every render, which also replaces the timer of a reused holder.
            startAnimation(context);
            // Signal strength picks the distance text: -50 gives very close, -70 gives near by,
            // and -80 or weaker gives around you because the second test needs a value above -80.
            if (rssi > -55) {
                status.setText(R.string.position_very_close_text_view);
            } else if (rssi > -80) {
                status.setText(R.string.position_near_by_text_view);
            } else {
                status.setText(R.string.position_around_you_text_view);
            }
            status.setText(status.getText());


        }
    }

    /**
     * Row holder for devices with a mode: two-line label, mode icon, button image, gesture
     * mappings, separation alert icon, tracker marker and a pulse ring.
     */
    private static class ButtonItemLinked extends BaseItem {

        TextView mType;
        TextView mTypeBelow;
        ImageView icon;
        TextView mStatus;
        ImageView otaIcon;
        ImageView btn;
        ProgressWheel progressWheel;
        View groupOta;
        View root;
        ViewGroup mappingView;
        ImageView curActivityTracker;
        CirclePulse circlePulse;
        ViewGroup separationView;

        /**
         * Indexed by the gesture's enum ordinal, covering ordinals 0 to 5; a 0 entry means there
         * is no image view for that gesture, so renderMapping skips it.
         */
        private int[] GESTURE_IMGV_ID_ARRAY =
                {0, R.id.mapping_single_press, R.id.mapping_double_press, R.id.mapping_triple_press, R.id.mapping_long_press, 0};

        public void startAnimation(final Context context) {
            if (timer != null) timer.cancel();
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            circlePulse.updateVisualizer();
                        }
                    });
                }
            };
            // This pulse ticks every 35 ms, twice as often as in the other row type.
            timer.schedule(timerTask, 0, 35);
        }

        public static View inflate(LayoutInflater inflater) {
            View convertView = inflater.inflate(R.layout.item_button, null);
            ButtonItemLinked item = new ButtonItemLinked();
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
            // Here the pulse radius comes from the button image, e.g. a height of 100 px starts
            // the ring at 50.
            item.circlePulse.setStartingRadius(item.btn.getLayoutParams().height / 2);
            item.mappingView = (ViewGroup) convertView.findViewById(R.id.mapping);
            item.separationView = (ViewGroup) convertView.findViewById(R.id.separation);
            convertView.setTag(item);
            return convertView;
        }

        public void render(CheckedButton buttonProfile, Context context) {

            ButtonUtil.ButtonResource resource = ButtonUtil.getInstance(context).getButtonResource(buttonProfile.getSerial());
            btn.setImageResource(resource.background);

            // OTA group and status are hidden on every render so a reused row does not keep what
            // an earlier device showed.
            groupOta.setVisibility(View.INVISIBLE);

            mStatus.setVisibility(View.INVISIBLE);

            // getView sends only devices with a non-null mode here, so the switch never receives
            // null; most cases fill the two label lines through splitStringTwoLines and set the
            // mode icon.
            switch (buttonProfile.getMode()) {
                case NONE:
                    splitStringTwoLines(context, R.string.activity_choose_mode_unknown_text_view, this);
                    icon.setImageResource(R.drawable.ic_custom_device_list);
                    break;
                case SELFIE:
                case SELFIE_V2:
                    splitStringTwoLines(context, R.string.activity_choose_mode_selfie_button_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_selfie_button);
                    break;
                case MUSIC:
                case MUSIC_V2:
                    splitStringTwoLines(context, R.string.activity_choose_mode_music_remote_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_music_remote);
                    break;
                case ACTIVITY:
                    splitStringTwoLines(context, R.string.activity_choose_mode_activity_tracker_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                    break;
                case PRESENTATION:
                case PRESENTATION_V2:
                    splitStringTwoLines(context, R.string.activity_choose_mode_preso_clicker_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_preso_clicker);
                    break;
                case FIND_MY_PHONE:
                    splitStringTwoLines(context, R.string.activity_choose_mode_find_my_phone_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_find_my_phone);
                    break;
                case CUSTOM:
                    splitStringTwoLines(context, R.string.activity_choose_mode_custom_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_cutom_button);
                    break;
                case PANIC:
                    splitStringTwoLines(context, R.string.activity_choose_mode_panic_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_panic_button);
                    break;
                case BOLT_CONTROL:
                case BOLT_CONTROL_V2:
                    splitStringTwoLines(context, R.string.activity_choose_mode_bolt_control_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_bolt_flash);
                    break;
                // This tracker mode sets a one-line label directly, hides the second line, the
                // mappings and the status, and loads the serial's background again.
                case PLUTO_TRACKER:
                    mType.setText(context.getResources().getString(R.string.shine));
                    mTypeBelow.setVisibility(View.GONE);
                    mappingView.setVisibility(View.GONE);
                    mStatus.setVisibility(View.GONE);
                    ButtonUtil.ButtonResource buttonResource = ButtonUtil.getInstance(context).getButtonResource(buttonProfile.getSerial());
                    btn.setImageResource(buttonResource.background);
                    icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                    break;
                case SILVRETTA_TRACKER:
                    splitStringTwoLines(context, R.string.activity_choose_mode_silvretta_text_view, this);
                    icon.setImageResource(R.drawable.ic_devices_activity_tracker_silvretta);
                    break;
                case BMW_TRACKER:
                    mType.setText(context.getResources().getString(R.string.bmw_name));
                    mTypeBelow.setVisibility(View.GONE);
                    mappingView.setVisibility(View.GONE);
                    mStatus.setVisibility(View.GONE);
                    ButtonUtil.ButtonResource bmwResource = ButtonUtil.getInstance(context).getButtonResource(buttonProfile.getSerial());
                    btn.setImageResource(bmwResource.background);
                    icon.setImageResource(R.drawable.ic_devices_activity_tracker);
                    break;
                case SWAROVSKI_TRACKER:
                    // Both label lines are set directly here instead of being split from one
                    // string.
                    mType.setText(context.getResources().getString(R.string.swarovski));
                    mTypeBelow.setText(context.getResources().getString(R.string.swarovski_shine));
                    mappingView.setVisibility(View.GONE);
                    mStatus.setVisibility(View.GONE);
                    ButtonUtil.ButtonResource swaResource = ButtonUtil.getInstance(context).getButtonResource(buttonProfile.getSerial());
                    btn.setImageResource(swaResource.background);
                    icon.setImageResource(R.drawable.ic_activity_tracker_devices_swarovski);
                    break;
                case ThirdPartyApp:
                    // Third-party devices are described by the gallery entry for their app id;
                    // with no entry, the row falls back to the unknown-mode label and icon.
                    int appId = buttonProfile.getAppId();
                    ButtonGallery buttonGallery = ButtonGalleryManager.getInstance(context).getButtonGalleryByAppId(appId);
                    if (buttonGallery == null) {
                        splitStringTwoLines(context, R.string.activity_choose_mode_unknown_text_view, this);
                        icon.setImageResource(R.drawable.ic_custom_device_list);
                    } else {
                        // The app name and the button word are joined by a newline, so the newline
                        // split puts the name on the first line and the button word on the second.
                        splitStringTwoLines(context, buttonGallery.getAppName() + "\n" + context.getString(R.string.button), this);
                        // The logo loads in the background with a placeholder shown meanwhile, and
                        // is cached in memory and on disk so scrolling back does not fetch it
                        // again.
                        ImageLoader.getInstance().displayImage(buttonGallery.getLogoUrl(), icon, new DisplayImageOptions.Builder()
                                .displayer(new RoundedBitmapDisplayer(1000))
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .showImageOnLoading(R.drawable.ic_device_detail_3rd_default)
                                .build());
                    }
                    break;
                default:
                    // Any other mode leaves the label empty and the icon blank.
                    mType.setText("");
                    mTypeBelow.setText("");
                    icon.setImageDrawable(null);
                    break;
            }

            // Mappings and the separation alert come from the stored record for this serial, not
            // from the scanned profile; with no stored record both are hidden.
            ButtonsDataSource ds = new ButtonsDataSource(context);
            Button button = ds.getButtonBySerial(buttonProfile.getSerial());
            if (button != null) {
                renderMapping(button.getMode(), button.getMappings());
                if (button.isEnableSeparationAlert()) {
                    Log.e("Listbtn", "render SeparationAlert " + button.getAttachedName() + "_" + button.getRingToneName());
                    renderSeparationAlert(button.getAttachedName());
                } else {
                    separationView.setVisibility(View.GONE);
                }
            } else {
                mappingView.setVisibility(View.GONE);
                separationView.setVisibility(View.GONE);
            }
            // The tracker marker can appear only for the five tracker modes, and then only when
            // the profile reports it as the activity tracker.
            if (buttonProfile.getMode() == ButtonType.ACTIVITY
                    || buttonProfile.getMode() == ButtonType.PLUTO_TRACKER
                    || buttonProfile.getMode() == ButtonType.SILVRETTA_TRACKER
                    || buttonProfile.getMode() == ButtonType.BMW_TRACKER
                    || buttonProfile.getMode() == ButtonType.SWAROVSKI_TRACKER) {
                curActivityTracker.setVisibility(buttonProfile.isActivityTracker() ? View.VISIBLE : View.GONE);
            } else {
                curActivityTracker.setVisibility(View.GONE);
            }
            // The profile is kept on the button view, so the click listener reads the device of
            // the latest render from the tag even after the row is recycled.
            btn.setTag(buttonProfile);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("+ A Play Animation", ((CheckedButton) v.getTag()).getSerial());
                    // Clicking broadcasts a play-animation command carrying the device serial;
                    // whatever receives the action string handles it.
                    Intent intent = new Intent();
                    intent.putExtra("command", Command.PLAY_ANIMATION);
                    intent.putExtra("serial_number", ((CheckedButton) v.getTag()).getSerial());
                    intent.setAction("com.evlaria.link.message.command");
                    v.getContext().sendBroadcast(intent);
                }
            });
            // Started last, after all views are filled in, and replaces any timer left from this
            // holder's earlier render.
            startAnimation(context);
        }


        /**
         * Resolves the string resource and delegates to the text version.
         */
        public void splitStringTwoLines(Context context, int stringID, ButtonItemLinked item) {
            splitStringTwoLines(context, context.getString(stringID), item);
        }

        /**
         * Puts a label on two lines: mType gets the first part and mTypeBelow the second. For
         * example, the text "My App\nButton" splits on the newline into "My App" and "Button",
         * while text with no newline such as "A B" splits on the space into "A" and "B".
         */
        public void splitStringTwoLines(Context context, String stringID, ButtonItemLinked item) {
            String[] strSplitsN = stringID.split("\n");
            String[] strSplitsS = stringID.split(" ");
            String[] strSplits = null;

            // The space split is used only when the text has no newline and splitting on spaces
            // gives more pieces; otherwise the newline split wins.
            if (strSplitsN.length <= 1 && strSplitsN.length < strSplitsS.length) {
                strSplits = stringID.split(" ");
            } else {
                strSplits = stringID.split("\n");
            }

            // An empty result, as when the text is made only of separators, keeps the whole text
            // on one line and hides the second.
            if (strSplits.length <= 0) {
                item.mType.setText(stringID);
                item.mTypeBelow.setText("");
                item.mTypeBelow.setVisibility(View.GONE);
            } else if (strSplits.length == 1) {
                item.mType.setText(strSplits[0]);
                item.mTypeBelow.setText("");
                item.mTypeBelow.setVisibility(View.GONE);
            } else {
                item.mType.setText(strSplits[0]);
                item.mTypeBelow.setText(strSplits[1]);
                item.mTypeBelow.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows which kind of action each gesture of a custom button is mapped to, one icon per
         * gesture slot.
         */
        public void renderMapping(ButtonType mode, List<Mapping> mappingList) {
            // Only stored custom-mode buttons with a mapping list show mappings; the mode tested
            // is the stored one, not the scanned profile's.
            if (mappingList == null || mode != ButtonType.CUSTOM) {
                mappingView.setVisibility(View.GONE);
                return;
            }
            int action_res_id, imgV_id;

            // Slots 1 to 4 are reset to the empty icon first, so gestures with no mapping show
            // empty and a reused row loses the previous device's icons.
            for (int i = 1; i <= 4; i++) {
                ((ImageView) mappingView.findViewById(GESTURE_IMGV_ID_ARRAY[i])).setImageResource(R.drawable.ic_devices_custom_commands_empty);
            }

            for (Mapping mapping : mappingList) {
                int action = mapping.getAction();

                // Action codes pick the icon by range, tested in order: 150 gives music, 250 gives
                // selfie, 302 gives presentation clicker, 650 gives bolt switch, while 699 or 304
                // match nothing and show the empty icon.
                if (action <= 199) {
                    action_res_id = R.drawable.ic_devices_custom_commands_music;
                } else if (action <= 299) {
                    action_res_id = R.drawable.ic_devices_custom_commands_selfie;
                } else if (action == 505) {
                    action_res_id = R.drawable.ic_devices_custom_commands_ringmyphone;
                } else if (action == 503) {
                    action_res_id = R.drawable.ic_devices_custom_commands_yo;
                } else if (action == 502) {
                    action_res_id = R.drawable.ic_devices_custom_commands_ift;
                } else if (action == 401) {
                    action_res_id = R.drawable.ic_devices_custom_commands_time_progress;
                } else if (action >= 301 && action <= 303) {
                    action_res_id = R.drawable.ic_devices_custom_commands_preso_clicker;
                } else if (action > 600 && action < 699) {
                    action_res_id = R.drawable.ic_devices_custom_commands_bolt_switch;
                } else {
                    action_res_id = R.drawable.ic_devices_custom_commands_empty;
                }
                // A gesture whose ordinal maps to 0 has no slot and is skipped.
                imgV_id = GESTURE_IMGV_ID_ARRAY[mapping.getGesture().ordinal()];
                if (imgV_id != 0) {
                    ((ImageView) mappingView.findViewById(imgV_id)).setImageResource(action_res_id);
                }
            }
            mappingView.setVisibility(View.VISIBLE);
        }

        /**
         * Shows an icon for what the button is attached to, or hides the alert area when no name
         * is stored.
         */
        private void renderSeparationAlert(String attach_name) {
            int res_id = -1;
            if (TextUtils.isEmpty(attach_name)) {
                separationView.setVisibility(View.GONE);
            } else {
                if (attach_name.equals("key")) {
                    res_id = R.drawable.ic_separation_alert_key;
                } else if (attach_name.equals("keys")) {
                    res_id = R.drawable.ic_separation_alert_keys;
                } else if (attach_name.equals("car_key")) {
                    res_id = R.drawable.ic_separation_alert_car_key;
                } else if (attach_name.equals("carabiner")) {
                    res_id = R.drawable.ic_separation_alert_carabiner;
                } else if (attach_name.equals("wallet")) {
                    res_id = R.drawable.ic_separation_alert_wallet;
                } else if (attach_name.equals("long_wallet")) {
                    res_id = R.drawable.ic_separation_alert_long_wallet;
                } else if (attach_name.equals("purse")) {
                    res_id = R.drawable.ic_separation_alert_purse;
                } else if (attach_name.equals("briefcase")) {
                    res_id = R.drawable.ic_separation_alert_briefcase;
                } else if (attach_name.equals("backpack")) {
                    res_id = R.drawable.ic_separation_alert_backpack;
                } else if (attach_name.equals("favorite")) {
                    res_id = R.drawable.ic_separation_alert_favorite;
                } else {
                    res_id = R.drawable.ic_separation_alert_favorite;
                }
                if (res_id != -1) {
                    Log.e("attach", "id " + res_id);
                    ImageView imgView = (ImageView) separationView.findViewById(R.id.separation_icon);
                    imgView.setImageResource(res_id);
                    separationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Timer state shared by both row holders; startAnimation sets it and stopRender cancels it.
     */
    private static class BaseItem {
        protected Timer timer;
        protected TimerTask timerTask;

        /**
         * Cancels the timer and its task; cancelling again later has no further effect.
         */
        public void stopRender() {
            if (timer != null) {
                timer.cancel();
            }
            if (timerTask != null) {
                timerTask.cancel();
            }
        }
    }
}
