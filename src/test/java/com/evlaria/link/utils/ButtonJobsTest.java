package com.evlaria.link.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.evlaria.link.R;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.db.SetupLogDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.ui.IntroActivity;
import com.evlaria.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The button jobs that go through ButtonUtil, ButtonApiAccessService and LocalDbUtil to the server. */
@RunWith(RobolectricTestRunner.class)
public class ButtonJobsTest extends ServerJobTest {

    private ButtonsDataSource local;

    @Before
    public void signInAnn() {
        server.addUser("ann@example.org", "secret1");
        server.addUser("bob@example.org", "secret2");
        signIn("ann@example.org");
        local = new ButtonsDataSource(app);
    }

    private void send(Command command, Bundle params) {
        ButtonUtil.getInstance(app).sendCommand(command, params);
        runServices();
    }

    private static Bundle serial(String serial) {
        Bundle params = new Bundle();
        params.putString("serial_number", serial);
        return params;
    }

    @Test
    public void theButtonListIsMergedIntoTheLocalDatabase() throws Exception {
        server.addButton("FL0A1", ButtonType.MUSIC.getValue(), "ann@example.org").json.put("extra_infos", new JSONObject().put("attached_name", "keys"));
        server.addButton("FL0B2", ButtonType.SELFIE.getValue(), "bob@example.org");
        Button gone = new Button();
        gone.setSerialNum("FL0Z9");
        gone.setButtonId("b-unlinked-elsewhere");
        gone.setMode(ButtonType.MUSIC);
        gone.setPushState(PushState.NO_CHANGES);
        local.insert(gone);

        send(Command.LIST, null);

        Button merged = local.getButtonBySerial("FL0A1");
        assertEquals(ButtonType.MUSIC, merged.getMode());
        assertEquals(server.buttons.get("FL0A1").json.getString("id"), merged.getButtonId());
        assertEquals("keys", merged.getAttachedName());
        assertNull(local.getButtonBySerial("FL0B2"));
        assertNull(local.getButtonBySerial("FL0Z9"));
    }

    @Test
    public void aButtonIsLinkedEditedAndUnlinked() throws Exception {
        Bundle link = serial("FL0A1");
        link.putInt("mode", ButtonType.MUSIC.getValue());
        link.putString("firmware_version", "FL2.2.8r");
        send(Command.LINK, link);

        StandInServer.Button atServer = server.buttons.get("FL0A1");
        assertTrue(atServer.owners.contains(server.users.get("ann@example.org")));
        Button linked = local.getButtonBySerial("FL0A1");
        assertEquals(atServer.json.getString("id"), linked.getButtonId());
        assertEquals(PushState.NO_CHANGES, linked.getPushState());
        assertEquals(atServer.json.getLong("updated_at"), linked.getUpdatedAt());

        Bundle edit = serial("FL0A1");
        edit.putInt("mode", ButtonType.SELFIE.getValue());
        send(Command.EDIT, edit);
        assertEquals(ButtonType.SELFIE.getValue(), atServer.json.getInt("mode"));
        assertEquals(ButtonType.SELFIE, local.getButtonBySerial("FL0A1").getMode());
        assertEquals(PushState.NO_CHANGES, local.getButtonBySerial("FL0A1").getPushState());

        send(Command.UNLINK, serial("FL0A1"));
        assertTrue(atServer.owners.isEmpty());
        assertNull(local.getButtonBySerial("FL0A1"));
    }

    @Test
    public void aMappingSetOnTheButtonIsSavedToTheServer() throws Exception {
        server.addButton("FL0A1", ButtonType.CUSTOM.getValue(), "ann@example.org");
        send(Command.LIST, null);
        Mapping mapping = new Mapping();
        mapping.setGesture(Gesture.DOUBLE_PRESS);
        mapping.setAction(104);

        MappingUtil.getInstance(app).updateMappingWithGesture(mapping, Gesture.DOUBLE_PRESS, "FL0A1", "set_mapping", null);
        // what ButtonService broadcasts once the button has taken the mapping
        Intent done = new Intent("com.evlaria.link.event");
        done.putExtra("event", Parcels.wrap(new ButtonEvent("FL0A1", SyncTask.DONE, Command.MAPPINGS, true)));
        app.sendBroadcast(done);
        runServices();

        JSONObject saved = server.buttons.get("FL0A1").json.getJSONObject("mappings").getJSONArray("data").getJSONObject(0);
        assertEquals(Gesture.DOUBLE_PRESS.ordinal(), saved.getInt("gesture"));
        assertEquals(104, saved.getInt("action"));
        assertEquals(1, local.getButtonBySerial("FL0A1").getMappings().size());
    }

    @Test
    public void theLatestFirmwareIsStoredDownloadedAndVerified() throws Exception {
        byte[] file = "flash firmware 2.3.0".getBytes("UTF-8");
        server.addFirmware("FL.2.1", "FL2.3.0r.bin", file);
        Bundle params = new Bundle();
        params.putString("device_model", "FL.2.1");

        send(Command.GET_LATEST_FW, params);

        assertEquals("FL2.3.0r.bin", new FirmwaresDataSource(app).getFirmwareByModel("FL.2.1").getVersionNum());
        assertArrayEquals(file, Files.readAllBytes(new File(app.getFilesDir(), "FL2.3.0r.bin").toPath()));
        Intent announced = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.evlaria.link.update_fw".equals(i.getAction())).findFirst().get();
        assertEquals("FL2.3.0r.bin", announced.getStringExtra("firmware_version"));
    }

    @Test
    public void activityTrackingIsTurnedOnAndOff() throws Exception {
        server.addButton("FL0A1", ButtonType.MUSIC.getValue(), "ann@example.org");
        send(Command.LIST, null);
        boolean[] succeeded = new boolean[2];

        ActivityTrackerUtils.getInstance(app).enableActivityTracker("FL0A1", callback(succeeded, 0));
        runServices();
        assertTrue(server.buttons.get("FL0A1").json.getBoolean("is_activity_tracker_enabled"));
        assertTrue(local.getButtonBySerial("FL0A1").isActivityTracker());

        ActivityTrackerUtils.getInstance(app).disableActivityTracker("FL0A1", callback(succeeded, 1));
        runServices();
        assertFalse(server.buttons.get("FL0A1").json.getBoolean("is_activity_tracker_enabled"));
        assertArrayEquals(new boolean[]{true, true}, succeeded);

        // a button that this account has not linked is refused, and no success is reported
        boolean[] refused = new boolean[1];
        ActivityTrackerUtils.getInstance(app).enableActivityTracker("FL0B2", callback(refused, 0));
        runServices();
        assertFalse(refused[0]);
    }

    @Test
    public void anExpiredSessionChangesNothingAndOpensTheIntro() throws Exception {
        server.addButton("FL0A1", ButtonType.MUSIC.getValue(), "ann@example.org");
        server.expire(new ConfigDataSource(app).getConfigByKey("token"));
        boolean[] succeeded = new boolean[1];

        ActivityTrackerUtils.getInstance(app).enableActivityTracker("FL0A1", callback(succeeded, 0));
        runServices();

        assertFalse(server.buttons.get("FL0A1").json.getBoolean("is_activity_tracker_enabled"));
        assertFalse(succeeded[0]);
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // started from the application context: a new task, or Android refuses it
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the dead token is still stored, yet the intro shows its sign-in
        IntroActivity shown = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertFalse(shown.isFinishing());
        assertNotNull(shown.findViewById(R.id.activity_login_link_button_email));
    }

    private static ActivityTrackerUtils.ActivityTrackerCallback callback(boolean[] succeeded, int i) {
        return new ActivityTrackerUtils.ActivityTrackerCallback() {
            @Override
            public void onEnableTrackerSucceed() {
                succeeded[i] = true;
            }

            @Override
            public void onEnableTrackerFail(ActivityTrackerUtils.ErrorCode errorCode) {
            }
        };
    }

    @Test
    public void theSetupLogIsUploadedAndMarkedSent() throws Exception {
        LogUtil log = LogUtil.getInstance(app);
        long start = log.startLog("setup-1");
        log.onFoundDevice("setup-1", "FL0A1");
        log.setSerial("setup-1", "FL0A1");
        log.log("setup-1", "paired");
        log.setResultCode("setup-1", 0);
        log.endLog("setup-1");
        log.uploadLog("setup-1");
        runServices();

        JSONObject uploaded = server.users.get("ann@example.org").logs.get(0);
        assertEquals(start, uploaded.getLong("start_time"));
        assertTrue(uploaded.getLong("end_time") >= start);
        assertEquals("FL0A1", uploaded.getString("serial_number"));
        assertTrue(uploaded.getString("detail_log").contains("paired"));
        assertEquals(PushState.NO_CHANGES, new SetupLogDataSource(app).getSetupLog(start, "FL0A1").getPushState());
    }
}
