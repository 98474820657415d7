package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.models.ButtonProfile;
import com.evlaria.link.utils.ServerJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListButtonActivityTest extends ServerJobTest {

    @Test
    public void listsTheSignedInUsersButtonsFromTheServerAndFollowsTheirStateFromTheService() throws Exception {
        server.addUser("ann@example.org", "secret1");
        server.addButton("F0L01", ButtonType.MUSIC.getValue(), "ann@example.org");
        server.addButton("F0L02", ButtonType.SELFIE.getValue(), "ann@example.org");
        server.addGalleryApp(7, "Sketch", "org.example.sketch", "sketch-key");
        signIn("ann@example.org");

        ListButtonActivity activity = Robolectric.buildActivity(ListButtonActivity.class,
                new Intent(app, ListButtonActivity.class)).setup().get();
        runServices();
        assertEquals("Sketch", ButtonGalleryManager.getInstance(app).getButtonGalleryByAppId(7).getAppName());
        ListView list = (ListView) activity.findViewById(R.id.activity_list_button_list_view);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list);

        Intent answer = new Intent("com.evlaria.link.message.answer")
                .putExtra("serial_number", "F0L01").putExtra("state", 2).putExtra("gattState", 2)
                .putExtra("is_latest_firmware", true);
        activity.sendBroadcast(answer);
        ShadowLooper.idleMainLooper();
        ButtonProfile profile = (ButtonProfile) list.getAdapter().getItem(0);
        assertEquals(2, profile.getHidState());
        assertTrue(profile.isLatestFirmware());
    }
}
