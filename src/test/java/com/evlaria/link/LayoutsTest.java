package com.evlaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.evlaria.link.customs.CirclePulse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts that the first commit's classes inflate hold each view id that the class looks up,
 * of the type it casts the view to. Layouts with custom views not yet in the build stay out.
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
        for (int layout : new int[] {R.layout.loading_dialog, R.layout.progress_bar, R.layout.successully_linked_layout}) {
            check(layout);
        }
        // raw type 0x06: YoIFTutorialActivity plays 0x7f060003 and 0x7f060005 by number
        assertEquals(0x7f060000, R.raw.shinehelp & 0xffff0000);
    }
}
