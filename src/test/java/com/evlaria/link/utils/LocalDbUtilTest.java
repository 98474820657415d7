package com.evlaria.link.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.responses.ListButtonResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's button list (LIST) is merged into the local database as the app receives it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDbUtilTest {

    @Before
    public void freshDatabase() {
        Singletons.reset(ButtonSqliteHelper.class, DeviceCheckerUtils.class);
    }

    private static void storeLocal(ButtonsDataSource ds, String serial, String buttonId) {
        Button button = new Button();
        button.setSerialNum(serial);
        button.setButtonId(buttonId);
        button.setMode(ButtonType.MUSIC);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        button.setUpdatedAt(10);
        ds.insert(button);
    }

    private static String serverButton(String serial, int mode, long updatedAt, String mappings) {
        return "{\"id\":\"id-" + serial + "\",\"created_at\":1,\"updated_at\":" + updatedAt + ",\"last_time_connected\":0,"
                + "\"serial_number\":\"" + serial + "\",\"is_activity_tracker_enabled\":false,\"link_status\":1,"
                + "\"mode\":" + mode + ",\"extra_infos\":{}" + mappings + "}";
    }

    @Test
    public void aServerListAddsUpdatesAndRemovesLocalButtons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ButtonsDataSource ds = new ButtonsDataSource(context);
        storeLocal(ds, "F0OLD", "id-F0OLD");
        storeLocal(ds, "F0KEEP", "id-F0KEEP");

        ListButtonResponse response = new ListButtonResponse();
        response.setCommand(Command.LIST);
        response.parse(new JSONObject("{\"code\":1000,\"buttons\":["
                + serverButton("F0KEEP", ButtonType.SELFIE.getValue(), 20,
                        ",\"mappings\":{\"created_at\":1,\"updated_at\":20,\"data\":[{\"gesture\":2,\"action\":201}]}")
                + "," + serverButton("F0NEW", ButtonType.PRESENTATION.getValue(), 5, "") + "]}"));
        LocalDbUtil.onStopCommand(context, Command.LIST, response);

        assertNull(ds.getButtonBySerial("F0OLD"));
        Button kept = ds.getButtonBySerial("F0KEEP");
        assertEquals(ButtonType.SELFIE, kept.getMode());
        assertEquals(Gesture.DOUBLE_PRESS, kept.getMappings().get(0).getGesture());
        assertEquals(201, kept.getMappings().get(0).getAction());
        assertEquals(ButtonType.PRESENTATION, ds.getButtonBySerial("F0NEW").getMode());
        assertEquals("id-F0NEW", ds.getButtonBySerial("F0NEW").getButtonId());
    }

    @Test
    public void aRefusedLinkRemovesOnlyTheButtonItAdded() {
        Context context = RuntimeEnvironment.getApplication();
        ButtonsDataSource ds = new ButtonsDataSource(context);
        storeLocal(ds, "F0KEEP", "id-F0KEEP");
        for (String serial : new String[] {"F0KEEP", "F0NEW"}) {
            Bundle link = new Bundle();
            link.putString("serial_number", serial);
            LocalDbUtil.onStartCommand(context, Command.LINK, 1, link);
            EditButtonResponse refused = new EditButtonResponse(serial);
            refused.setCode(2000);
            LocalDbUtil.onStopCommand(context, Command.LINK, refused);
        }

        assertEquals("id-F0KEEP", ds.getButtonBySerial("F0KEEP").getButtonId());
        assertNull(ds.getButtonBySerial("F0NEW"));
    }
}
