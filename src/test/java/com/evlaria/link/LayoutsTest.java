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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlaria.link.customs.CirclePulse;
import com.evlaria.link.customs.TypefaceTextView;
import com.todddavies.components.progressbar.ProgressWheel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts that the app's classes inflate, but not those that ScreenPathsTest's screens
 * inflate, hold each view id that the class looks up, of the type it casts the view to.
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
        check(R.layout.fragment_onboarding_card,
                R.id.fragment_tracking_card_text_view_title, TextView.class,
                R.id.fragment_tracking_card_text_view_content, TextView.class,
                R.id.fragment_tracking_card_text_view_enable_and_view_tracking, TextView.class,
                R.id.fragment_tracking_card_button_enable_and_view_tracking, RelativeLayout.class,
                R.id.fragment_tracking_card_button_not_now, RelativeLayout.class);
        View scanned = check(R.layout.item_scan_button,
                R.id.name, TextView.class, R.id.status, TextView.class, R.id.icon, ImageView.class,
                R.id.icon_locked, ImageView.class, R.id.circle_pulse, CirclePulse.class);
        // the pulse radius is half the icon's layout height, so that height is exact
        assertTrue(scanned.findViewById(R.id.icon).getLayoutParams().height > 0);
        check(R.layout.dialog_rate_link_app,
                R.id.dialog_rate_link_app_tv_description, TypefaceTextView.class,
                R.id.dialog_rate_link_app_rl_bt_rate_link_app, View.class,
                R.id.dialog_rate_link_app_rl_bt_remind_me_later, View.class,
                R.id.dialog_rate_link_app_rl_bt_no_thanks, View.class);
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
        assertTrue(check(R.layout.item_header_of_harmony) instanceof TypefaceTextView);
        check(R.layout.list_app_item, R.id.app_name, TypefaceTextView.class, R.id.check_icon, ImageView.class);
        check(R.layout.ringtone_item, R.id.ringtoneName, TypefaceTextView.class, R.id.checkIcon, ImageView.class);
        for (int layout : new int[] {R.layout.loading_dialog, R.layout.successully_linked_layout}) {
            check(layout);
        }
        // raw type 0x06: YoIFTutorialActivity plays 0x7f060003 and 0x7f060005 by number
        assertEquals(0x7f060000, R.raw.shinehelp & 0xffff0000);
    }
}
