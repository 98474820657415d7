package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.models.ButtonProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListButtonActivityTest {

    @Test
    public void listsTheLinkedButtonsAndFollowsTheirStateFromTheService() {
        Singletons.reset(ButtonSqliteHelper.class);
        Button button = new Button();
        button.setSerialNum("F0L01");
        button.setMode(ButtonType.MUSIC_V2);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        new ButtonsDataSource(RuntimeEnvironment.getApplication()).insert(button);

        ListButtonActivity activity = Robolectric.buildActivity(ListButtonActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListButtonActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.activity_list_button_list_view);
        assertEquals(1, list.getAdapter().getCount());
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
