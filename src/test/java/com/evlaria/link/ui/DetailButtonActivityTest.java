package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.link.R;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.utils.ServerJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * server, app, signIn, bindButtonService and runServices come from ServerJobTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailButtonActivityTest extends ServerJobTest {

    @Test
    public void showsTheModeAndGesturesOfTheButtonARowOpensMapsAPickedCommandAndUnlinks() throws Exception {
        // The button must be on the server, owned by the user, and in the local database as
        // LINKED. The unlink at the end is checked against both.
        server.addUser("ann@example.org", "secret1");
        server.addButton("F0D01", ButtonType.MUSIC.getValue(), "ann@example.org");
        signIn("ann@example.org");
        Button button = new Button();
        button.setSerialNum("F0D01");
        button.setMode(ButtonType.MUSIC);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        new ButtonsDataSource(app).insert(button);
        bindButtonService();

        // the extras of a row tap in ListButtonAdapter
        Intent intent = new Intent(app, DetailButtonActivity.class)
                .putExtra("serial_number", "F0D01").putExtra("ota", false)
                .putExtra("is_activity_tracker_enabled", false).putExtra("name", "Remote")
                .putExtra("is_latest_firmware", true).putExtra("wrist_flick", false)
                .putExtra("is_firmware_support_activity_tagging", false);
        // setup() takes the activity through create, start and resume before the views are read.
        DetailButtonActivity activity = Robolectric.buildActivity(DetailButtonActivity.class, intent).setup().get();

        TextView mode = (TextView) activity.findViewById(R.id.activity_detail_button_text_view_mode);
        assertEquals(activity.getString(R.string.activity_choose_mode_music_remote_text_view), mode.getText().toString());
        ViewGroup gestures = (ViewGroup) activity.findViewById(R.id.activity_detail_button_layout_gestures);
        // MUSIC mode gives five gesture rows, the first being the single press.
        assertEquals(5, gestures.getChildCount());
        TextView first = (TextView) gestures.getChildAt(0).findViewById(R.id.item_detail_gesture_text_view_action);
        assertEquals(activity.getString(R.string.list_action_play_pause_press_text_view), first.getText().toString());

        // editing the single press: the music commands, and the one picked goes to ButtonService
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        gestures.getChildAt(0).performClick();
        ListView commands = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // MUSIC mode offers five commands. The second row is built with getView and its link view
        // clicked directly, with no ListView item click.
        assertEquals(5, commands.getAdapter().getCount());
        commands.getAdapter().getView(1, null, commands)
                .findViewById(R.id.item_change_command_relative_layout_button_link).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The pick is broadcast with the Mapping as a Serializable under "mappings". The last
        // broadcast is taken since earlier ones may precede it.
        Mapping mapping = (Mapping) sent.get(sent.size() - 1).getSerializableExtra("mappings");
        assertEquals(Gesture.SINGLE_PRESS, mapping.getGesture());
        assertEquals(102, mapping.getAction());

        // unlinking: the server and the phone's database forget the button
        activity.findViewById(R.id.activity_detail_button_button_unlink).performClick();
        // The positive button confirms the unlink. runServices then runs the started services that
        // carry it to the server and the database.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        assertTrue(server.buttons.get("F0D01").owners.isEmpty());
        assertNull(new ButtonsDataSource(app).getButtonBySerial("F0D01"));
    }
}
