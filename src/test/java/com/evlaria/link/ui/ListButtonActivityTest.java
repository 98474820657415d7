package com.evlaria.link.ui;

import static com.evlaria.stubs.device.StandInDevices.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evlaria.ble.shine.ButtonSdkState;
import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.models.ButtonProfile;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.utils.ServerJobTest;
import com.evlaria.stubs.device.StandInDevices;

import java.util.function.Supplier;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListButtonActivityTest extends ServerJobTest {

    @Test
    public void listsTheSignedInUsersButtonFromTheServerConnectedThenGoneWhenSwitchedOff() throws Exception {
        ButtonSdkState.reset();
        Singletons.reset(SatelliteManager.class);
        StandInDevices.start(app);
        try {
            server.addUser("ann@example.org", "secret1");
            server.addButton("F0L01", ButtonType.MUSIC.getValue(), "bob@example.org");
            server.addButton(StandInDevices.button.getSerial(), ButtonType.SELFIE_V2.getValue(), "ann@example.org");
            // Gallery app id 7 matches the "app_id" of "7", given as a string in the button's
            // extra infos.
            server.addGalleryApp(7, "Sketch", "org.example.sketch", "sketch-key");
            // out of range; its serial comes after the stand-in's in the service's connect queue,
            // which waits for a button out of range until its scan gives up
            server.addButton("F0L30", ButtonType.ThirdPartyApp.getValue(), "ann@example.org")
                    .json.put("extra_infos", new JSONObject().put("app_id", "7"));
            signIn("ann@example.org");

            ListButtonActivity activity = Robolectric.buildActivity(ListButtonActivity.class,
                    new Intent(app, ListButtonActivity.class)).setup().get();
            // The service start that the screen asked for is kept here and run by hand further
            // down, after the list is checked.
            Intent serviceStart = shadowOf(app).getNextStartedService();
            runServices();
            assertEquals("Sketch", ButtonGalleryManager.getInstance(app).getButtonGalleryByAppId(7).getAppName());
            ListView list = (ListView) activity.findViewById(R.id.activity_list_button_list_view);
            assertEquals(2, list.getAdapter().getCount());
            int row = StandInDevices.button.getSerial().equals(((ButtonProfile) list.getAdapter().getItem(0)).getSerial()) ? 0 : 1;
            // the row of the button in the gallery app's mode shows the app's name (and its logo)
            TextView appName = (TextView) list.getAdapter().getView(1 - row, null, list).findViewById(R.id.name);
            assertEquals("Sketch", appName.getText().toString());

            // the ButtonService start that the screen made, as Android runs it
            Robolectric.buildService(ButtonService.class, serviceStart).create().startCommand(0, 1);
            Supplier<CharSequence> status = () ->
                    ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.status)).getText();
            until(3000, () -> ((ButtonProfile) list.getAdapter().getItem(row)).getHidState() == 2);
            until(100, () -> status.get().length() == 0);
            StandInDevices.button.powerOff();
            // gone as soon as its HID link drops, not once the service's reconnect scan gives up
            until(100, () -> activity.getString(R.string.status_connecting).contentEquals(status.get()));
        } finally {
            StandInDevices.stop();
            ButtonSdkState.reset();
        }
    }
}
