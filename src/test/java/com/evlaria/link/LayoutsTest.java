package com.evlaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import android.support.v4.view.ViewPager;

import com.evlaria.link.customs.ButtonPress;
import com.evlaria.link.customs.CirclePulse;
import com.evlaria.link.customs.FindingView;
import com.evlaria.link.customs.PagerContainerLayout;
import com.evlaria.link.customs.TypefaceTextView;
import com.todddavies.components.progressbar.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts that the first commit's classes inflate hold each view id that the class looks up,
 * of the type it casts the view to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View check(int layout, Object... idsAndTypes) {
        View root = LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            View view = root.findViewById((Integer) idsAndTypes[i]);
            String name = context.getResources().getResourceEntryName((Integer) idsAndTypes[i]);
            assertTrue(name + " in " + context.getResources().getResourceEntryName(layout),
                    ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
        }
        return root;
    }

    @Test
    public void layoutsHoldTheViewsTheirClassesLookUp() {
        View chooseMode = check(R.layout.activity_3rd_choose_mode,
                R.id.im_one_click, ButtonPress.class, R.id.im_double_click, ButtonPress.class,
                R.id.im_triple_click, ButtonPress.class, R.id.im_long_click, ButtonPress.class,
                R.id.im_long_click_click, ButtonPress.class,
                R.id.group_single_click, RelativeLayout.class, R.id.group_double_click, RelativeLayout.class,
                R.id.group_triple_click, RelativeLayout.class, R.id.group_long_click, RelativeLayout.class,
                R.id.group_long_click_click, RelativeLayout.class,
                R.id.one_click, TextView.class, R.id.double_click, TextView.class,
                R.id.triple_click, TextView.class, R.id.long_click, TextView.class,
                R.id.long_click_click, TextView.class, R.id.root, RelativeLayout.class,
                R.id.round_button, CirclePulse.class, R.id.logo, ImageView.class,
                R.id.activity_choose_mode_horizontal_scroll_view_mode, HorizontalScrollView.class,
                R.id.mode_description, TextView.class, R.id.choose_thirdpartyapp, View.class,
                R.id.mode_name, TextView.class, R.id.mode_icon, ImageView.class);
        // the pulse starts at half the logo's layout width, so that width is exact
        assertTrue(chooseMode.findViewById(R.id.logo).getLayoutParams().width > 0);
        check(R.layout.activity_harmony, R.id.activity_harmony_list_view_activity_harmony, ListView.class);
        check(R.layout.activity_yo_if_tutorial, R.id.activity_yo_if_tutorial_view_pager, ViewPager.class);
        check(R.layout.fragment_available_bolts, R.id.available_bolts_list_view_bolts, ListView.class);
        check(R.layout.activity_select_bolt,
                R.id.activity_select_bolt_connected_devices, View.class,
                R.id.activity_select_bolt_connecting_devices, View.class,
                R.id.activity_select_bolt_list_connected_devices, ListView.class,
                R.id.activity_select_bolt_list_connecting_devices, ListView.class,
                R.id.activity_select_bolt_description, TextView.class,
                R.id.activity_select_bolt_spinner, ImageView.class,
                android.R.id.empty, View.class);
        check(R.layout.dialog_activity_tagging_warning,
                R.id.rl_activity_tagging_yes, View.class, R.id.rl_activity_tagging_no, View.class);
        check(R.layout.dialog_panic_app_permissions,
                R.id.dialog_panic_app_permission_rl_bt_settings, View.class,
                R.id.dialog_panic_app_permission_rl_bt_cancel, View.class,
                R.id.dialog_panic_app_permission_cb_app_permissions, CheckBox.class);
        check(R.layout.fragment_clicker,
                R.id.fragment_intro_clicker_image_view_big, ImageView.class,
                R.id.fragment_intro_clicker_image_view_normal, ImageView.class,
                R.id.fragment_intro_clicker_image_view_small, ImageView.class,
                R.id.fragment_intro_clicker_text_view_layout_name, TextView.class,
                R.id.fragment_intro_clicker_text_view_layout_content, TextView.class);
        check(R.layout.fragment_music,
                R.id.fragment_intro_music_image_view_big, ImageView.class,
                R.id.fragment_intro_music_image_view_normal, ImageView.class,
                R.id.fragment_intro_music_image_view_small, ImageView.class,
                R.id.fragment_intro_music_text_view_layout_name, TextView.class,
                R.id.fragment_intro_music_text_view_layout_content, TextView.class);
        check(R.layout.fragment_selfie,
                R.id.fragment_intro_selfie_image_view_camera, ImageView.class,
                R.id.fragment_intro_selfie_image_view_big, ImageView.class,
                R.id.fragment_intro_selfie_image_view_normal, ImageView.class,
                R.id.fragment_intro_selfie_image_view_small, ImageView.class,
                R.id.fragment_intro_selfie_text_view_layout_name, TextView.class,
                R.id.fragment_intro_selfie_text_view_layout_content, TextView.class);
        check(R.layout.fragment_login_link,
                R.id.fragment_intro_image_view_logo, ImageView.class,
                R.id.fragment_intro_relative_layout_icon, RelativeLayout.class,
                R.id.fragment_intro_text_view_app_name, TextView.class,
                R.id.fragment_intro_text_view_content, TextView.class);
        check(R.layout.fragment_music_card,
                R.id.fragment_music_card_horizontal_scroll_view_image, HorizontalScrollView.class,
                R.id.fragment_music_card_linear_music_card, LinearLayout.class,
                R.id.fragment_music_card_linear_selfie_card, LinearLayout.class,
                R.id.fragment_music_card_text_view_content, TextView.class,
                R.id.fragment_music_card_text_view_open_app, TextView.class,
                R.id.fragment_music_card_relative_layout_open_app, RelativeLayout.class);
        for (int layout : new int[] {R.layout.fragment_onboarding_card, R.layout.fragment_tracking_card}) {
            check(layout,
                    R.id.fragment_tracking_card_text_view_title, TextView.class,
                    R.id.fragment_tracking_card_text_view_content, TextView.class,
                    R.id.fragment_tracking_card_text_view_enable_and_view_tracking, TextView.class,
                    R.id.fragment_tracking_card_button_enable_and_view_tracking, RelativeLayout.class);
        }
        check(R.layout.fragment_onboarding_card, R.id.fragment_tracking_card_button_not_now, RelativeLayout.class);
        check(R.layout.fragment_separation_alert_card,
                R.id.fragment_separation_alert_card_button_enable, RelativeLayout.class);
        check(R.layout.item_connected_bolt,
                R.id.bolt_name, TextView.class, R.id.bolt_update_required, TextView.class,
                R.id.check_mark, ImageView.class);
        check(R.layout.title_view, R.id.actionbar_title, TextView.class);
        View scanned = check(R.layout.item_scan_button,
                R.id.name, TextView.class, R.id.status, TextView.class, R.id.icon, ImageView.class,
                R.id.icon_locked, ImageView.class, R.id.circle_pulse, CirclePulse.class);
        // the pulse radius is half the icon's layout height, so that height is exact
        assertTrue(scanned.findViewById(R.id.icon).getLayoutParams().height > 0);
        check(R.layout.activity_link,
                R.id.group_loading, View.class, R.id.group_linking, View.class,
                R.id.group_ota, View.class, R.id.group_not_found, View.class,
                R.id.btn_retry_scan, View.class, R.id.btn_jd_store, View.class,
                R.id.icon, ImageView.class, R.id.pw_spinner, ProgressWheel.class,
                R.id.scanned_button, ListView.class, R.id.visualizerView, FindingView.class,
                R.id.loading_connecting_text_view, TypefaceTextView.class, R.id.btn_ok, View.class,
                R.id.video, VideoView.class, R.id.thirdpartyapp_msg_view, ViewGroup.class,
                R.id.thirdpartyapp_msg_tv, TextView.class);
        check(R.layout.activity_ota, R.id.pw_spinner, ProgressWheel.class, R.id.icon, ImageView.class);
        check(R.layout.activity_if,
                R.id.activity_if_view_pager_video_tutorial, ViewPager.class,
                R.id.activity_if_pager_container_layout, PagerContainerLayout.class,
                R.id.activity_if_relative_layout_button_open_if, RelativeLayout.class);
        check(R.layout.activity_improvement,
                R.id.activity_login_link_view_pager, ViewPager.class,
                R.id.activity_improvement_relative_text_view_button_skip, TypefaceTextView.class,
                R.id.activity_improvement_relative_layout_button_skip, RelativeLayout.class,
                R.id.view_fragment_music, View.class, R.id.view_fragment_tracking, View.class,
                R.id.view_fragment_separation_alert, View.class);
        check(R.layout.activity_tutorial_single_mode,
                R.id.rl_tutorial_mode, RelativeLayout.class, R.id.tv_description, TypefaceTextView.class,
                R.id.rl_bt_got_it, View.class);
        check(R.layout.activity_update_bolt_firmware,
                R.id.activity_update_firmware_bolt_text_view_content, TypefaceTextView.class,
                R.id.activity_update_firmware_bolt_text_view_bolt_name, TypefaceTextView.class,
                R.id.activity_update_firmware_bolt_image_view_signal_icon, ImageView.class,
                R.id.activity_update_firmware_bolt_signal_indicator, View.class,
                R.id.activity_update_firmware_bolt_proggress, ViewGroup.class);
        check(R.layout.dialog_rate_link_app,
                R.id.dialog_rate_link_app_tv_description, TypefaceTextView.class,
                R.id.dialog_rate_link_app_rl_bt_rate_link_app, View.class,
                R.id.dialog_rate_link_app_rl_bt_remind_me_later, View.class,
                R.id.dialog_rate_link_app_rl_bt_no_thanks, View.class);
        check(R.layout.fragment_video_tutorial_channel,
                R.id.fragment_video_tutorial_channel_text_view_step, TypefaceTextView.class,
                R.id.fragment_video_tutorial_channel_text_view_content_video, TypefaceTextView.class,
                R.id.fragment_video_tutorial_channel_image_view_button_play_video, ImageView.class);
        check(R.layout.fragment_yo_tutorial_play,
                R.id.fragment_yo_tutorial_play_text_view_title, TypefaceTextView.class,
                R.id.fragment_yo_tutorial_play_text_view_content, TypefaceTextView.class,
                R.id.fragment_yo_tutorial_play_video_view_play, VideoView.class);
        View bolts = check(R.layout.item_available_bolts_update_firmware,
                R.id.bolt_update_progress_view_1, View.class, R.id.bolt_update_progress_view_2, View.class);
        for (int half : new int[] {R.id.bolt_update_progress_view_1, R.id.bolt_update_progress_view_2}) {
            View view = bolts.findViewById(half);
            assertTrue(view.findViewById(R.id.bolt_update_progress_wheel) instanceof ProgressWheel);
            assertTrue(view.findViewById(R.id.bolt_update_progress_bolt_name) instanceof TypefaceTextView);
            assertTrue(view.findViewById(R.id.bolt_update_progress_icon) instanceof ImageView);
        }
        View button = check(R.layout.item_button,
                R.id.name, TextView.class, R.id.name_below, TextView.class, R.id.status, TextView.class,
                R.id.icon, ImageView.class, R.id.ota_icon, ImageView.class, R.id.button, ImageView.class,
                R.id.process, ProgressWheel.class, R.id.group_ota, View.class, R.id.root, View.class,
                R.id.current_activity_tracker, ImageView.class, R.id.circle_pulse, CirclePulse.class,
                R.id.mapping, ViewGroup.class, R.id.mapping_single_press, ImageView.class,
                R.id.mapping_double_press, ImageView.class, R.id.mapping_triple_press, ImageView.class,
                R.id.mapping_long_press, ImageView.class, R.id.separation, ViewGroup.class,
                R.id.separation_icon, ImageView.class);
        assertTrue(button.findViewById(R.id.button).getLayoutParams().height > 0);
        View command = check(R.layout.item_change_command,
                R.id.item_change_command_image_view_icon, ImageView.class,
                R.id.item_change_command_title, TypefaceTextView.class,
                R.id.item_change_command_content, TypefaceTextView.class,
                R.id.item_change_command_content_button_link, TypefaceTextView.class,
                R.id.item_change_command_relative_layout_button_link, RelativeLayout.class,
                R.id.item_change_command_relative_layout_group_button_unlink, RelativeLayout.class,
                R.id.item_change_command_relative_layout_button_unlink, RelativeLayout.class,
                R.id.item_change_command_relative_layout_button_edit, RelativeLayout.class);
        // ListChangeCommandAdapter sets list-row params on the root by this id
        assertEquals(R.id.item_change_command_root, command.getId());
        check(R.layout.item_choose_activity_harmony,
                R.id.item_choose_activity_harmony_relative_layout_root, RelativeLayout.class,
                R.id.item_choose_activity_harmony_text_view_activity_name, TypefaceTextView.class,
                R.id.item_choose_activity_harmony_image_view_check_icon, ImageView.class);
        check(R.layout.item_choose_yo,
                R.id.item_choose_yo_relative_layout_item_root, RelativeLayout.class,
                R.id.item_choose_yo_text_view_name, TypefaceTextView.class,
                R.id.item_choose_yo_image_view_check_icon, View.class);
        assertTrue(check(R.layout.item_header_of_harmony) instanceof TypefaceTextView);
        check(R.layout.list_app_item, R.id.app_name, TypefaceTextView.class, R.id.check_icon, ImageView.class);
        check(R.layout.ringtone_item, R.id.ringtoneName, TypefaceTextView.class, R.id.checkIcon, ImageView.class);
        for (int layout : new int[] {R.layout.loading_dialog, R.layout.progress_bar, R.layout.successully_linked_layout}) {
            check(layout);
        }
        // raw type 0x06: YoIFTutorialActivity plays 0x7f060003 and 0x7f060005 by number
        assertEquals(0x7f060000, R.raw.shinehelp & 0xffff0000);
    }
}
