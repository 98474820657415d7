package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.ble.shine.ButtonSdkState;
import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.models.ButtonProfile;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.LogUtil;
import com.evlaria.stubs.device.StandInDevices;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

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

    @Test
    public void showsALinkedButtonConnectedThenGoneWhenItIsSwitchedOff() throws Exception {
        ButtonSdkState.reset();
        Singletons.reset(ButtonSqliteHelper.class, MappingUtil.class, ButtonUtil.class, SatelliteManager.class,
                LogUtil.class);
        StandInDevices.start(RuntimeEnvironment.getApplication());
        try {
            Button button = new Button();
            button.setSerialNum(StandInDevices.button.getSerial());
            button.setMode(ButtonType.SELFIE_V2);
            button.setLinkStatus(LinkStatus.LINKED);
            button.setPushState(PushState.NO_CHANGES);
            new ButtonsDataSource(RuntimeEnvironment.getApplication()).insert(button);
            ListButtonActivity activity = Robolectric.buildActivity(ListButtonActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ListButtonActivity.class)).setup().get();
            // the ButtonService start that the screen made, as Android runs it
            Robolectric.buildService(ButtonService.class, shadowOf(activity).getNextStartedService()).create()
                    .startCommand(0, 1);
            ListView list = (ListView) activity.findViewById(R.id.activity_list_button_list_view);
            Supplier<CharSequence> status = () ->
                    ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status)).getText();

            until(3000, () -> status.get().length() == 0);
            StandInDevices.button.powerOff();
            // gone as soon as its HID link drops, not once the service's reconnect scan gives up
            until(100, () -> activity.getString(R.string.status_connecting).contentEquals(status.get()));
        } finally {
            StandInDevices.stop();
            ButtonSdkState.reset();
        }
    }

    private static void until(int tries, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
