package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailButtonActivityTest {

    @Test
    public void showsTheModeAndGesturesOfTheButtonARowOpens() {
        Singletons.reset(ButtonSqliteHelper.class);
        Button button = new Button();
        button.setSerialNum("F0D01");
        button.setMode(ButtonType.MUSIC);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        new ButtonsDataSource(RuntimeEnvironment.getApplication()).insert(button);

        // the extras of a row tap in ListButtonAdapter
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailButtonActivity.class)
                .putExtra("serial_number", "F0D01").putExtra("ota", false)
                .putExtra("is_activity_tracker_enabled", false).putExtra("name", "Remote")
                .putExtra("is_latest_firmware", true).putExtra("wrist_flick", false)
                .putExtra("is_firmware_support_activity_tagging", false);
        DetailButtonActivity activity = Robolectric.buildActivity(DetailButtonActivity.class, intent).setup().get();

        TextView mode = (TextView) activity.findViewById(R.id.activity_detail_button_text_view_mode);
        assertEquals(activity.getString(R.string.activity_choose_mode_music_remote_text_view), mode.getText().toString());
        ViewGroup gestures = (ViewGroup) activity.findViewById(R.id.activity_detail_button_layout_gestures);
        assertEquals(5, gestures.getChildCount());
        TextView first = (TextView) gestures.getChildAt(0).findViewById(R.id.item_detail_gesture_text_view_action);
        assertEquals(activity.getString(R.string.list_action_play_pause_press_text_view), first.getText().toString());
    }
}
