package com.evlaria.link.services;

import static com.evlaria.stubs.device.StandInDevices.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.evlaria.ble.shine.ButtonSdkState;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonModelsDataSource;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.manager.SoundManager;
import com.evlaria.link.manager.SyncProfile;
import com.evlaria.link.models.AppInfo;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.utils.ButtonUtil;
import com.evlaria.link.utils.LogUtil;
import com.evlaria.stubs.device.StandInButton;
import com.evlaria.stubs.device.StandInDevices;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Button jobs from ButtonService, the app's entry for them, against the stand-in button. */
@RunWith(RobolectricTestRunner.class)
public class ButtonServiceDeviceJobsTest {
    private final BlockingQueue<ButtonEvent> events = new LinkedBlockingQueue<>();
    private ButtonService service;
    private StandInButton button;

    @Before
    public void start() throws Exception {
        // Process-wide singletons hold the Context of an earlier test's application.
        ButtonSdkState.reset();
        Singletons.reset(ButtonSqliteHelper.class, MappingUtil.class, ButtonUtil.class, SatelliteManager.class,
                LogUtil.class, SoundManager.class);
        StandInDevices.start(RuntimeEnvironment.getApplication());
        button = StandInDevices.button;
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ButtonEvent e = Parcels.unwrap(intent.getParcelableExtra("event"));
                events.add(e);
            }
        }, new IntentFilter("com.evlaria.link.event"));
        service = Robolectric.buildService(ButtonService.class).create().get();
    }

    @After
    public void stop() {
        StandInDevices.stop();
        ButtonSdkState.reset();
    }

    /** A button the user linked before, as the database holds it. */
    private void stored(ButtonType mode, String extraInfos, Mapping... mappings) {
        Button stored = new Button();
        stored.setSerialNum(button.getSerial());
        stored.setMode(mode);
        stored.setLinkStatus(LinkStatus.LINKED);
        stored.setPushState(PushState.NO_CHANGES);
        stored.setExtraInfos(extraInfos);
        stored.setMappings(Arrays.asList(mappings));
        new ButtonsDataSource(RuntimeEnvironment.getApplication()).insert(stored);
    }

    /** A stored double-press mapping that opens the Notes app's store page. */
    private static Mapping openNotesOnDoublePress() throws JSONException {
        Mapping openApp = new Mapping();
        openApp.setGesture(Gesture.DOUBLE_PRESS);
        openApp.setAction(506);
        openApp.setExtraInfo(new AppInfo("Notes", "com.example.notes").toJson().toString());
        openApp.setPushState(PushState.NO_CHANGES);
        return openApp;
    }

    private void command(Command command) {
        Intent intent = new Intent("com.evlaria.link.message.command");
        intent.putExtra("command", command);
        intent.putExtra("serial_number", button.getSerial());
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The next event of this task, of the given command's flow if one is named. */
    private ButtonEvent event(SyncTask task, Command... flow) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ButtonEvent e = events.poll(5, TimeUnit.MILLISECONDS);
            if (e != null && e.getTask() == task && (flow.length == 0 || e.getCommand() == flow[0])) {
                return e;
            }
        }
        throw new AssertionError("no event " + task);
    }

    @Test
    public void changeTheModeAndMapAGesture() throws Exception {
        service.initButtonWithMode("log", button.getSerial(), ButtonType.MUSIC.getValue(), true, 0);
        assertTrue(event(SyncTask.DONE).isSuccess());
        assertTrue(button.isActivated());
        assertArrayEquals(new byte[] {2}, button.getSetting(8, 1));
        // a second after the HID link is up the service restarts streaming
        assertTrue(event(SyncTask.DONE, Command.UNKNOWN).isSuccess());
        service.initButtonWithMode("log", button.getSerial(), ButtonType.CUSTOM.getValue(), false, 0);
        assertTrue(event(SyncTask.SET_MODE).isSuccess());
        assertArrayEquals(new byte[] {7}, button.getSetting(8, 1));
        // the mode change ends (its DONE) before the user maps a gesture
        assertTrue(event(SyncTask.DONE, Command.EDIT).isSuccess());

        Mapping mapping = new Mapping();
        mapping.setGesture(Gesture.DOUBLE_PRESS);
        mapping.setAction(506);
        mapping.setExtraInfo(new AppInfo("Notes", "com.example.notes").toJson().toString());
        MappingUtil.getInstance(RuntimeEnvironment.getApplication())
                .updateMappingWithGesture(mapping, Gesture.DOUBLE_PRESS, button.getSerial(), "set_mapping", null);
        assertTrue(event(SyncTask.DONE, Command.MAPPINGS).isSuccess());
        assertTrue(button.getMappings().containsKey((byte) 20));
        // the first mapping that needs streaming makes the button stream its presses
        until(button::isStreaming);
        button.press(20);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.notes", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void wristFlickAndClock() throws InterruptedException {
        service.initButtonWithMode("log", button.getSerial(), ButtonType.MUSIC.getValue(), true, 0);
        assertTrue(event(SyncTask.DONE).isSuccess());
        command(Command.ENABLE_WRIST_FLICK);
        until(() -> Arrays.equals(new byte[] {1}, button.getSetting(7, 10)));
        command(Command.ENABLE_CLOCK);
        until(() -> button.getClockState() != 0);
    }

    @Test
    public void aStreamedPressRunsItsPhoneAction() throws Exception {
        Mapping openApp = openNotesOnDoublePress();
        stored(ButtonType.CUSTOM, "{}", openApp);
        service.initButtonWithMode("log", button.getSerial(), ButtonType.CUSTOM.getValue(), true, 0);
        assertTrue(event(SyncTask.DONE).isSuccess());
        until(button::isStreaming);

        button.press(20);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.notes", app.getNextStartedActivity().getDataString());

        // out of range and back, it is reconnected with no screen opened and streams its presses again
        button.powerOff();
        until(() -> !LinkApplication.getListStreamingButton().contains(button.getSerial()));
        button.powerOn();
        until(() -> LinkApplication.getListStreamingButton().contains(button.getSerial()));
        button.press(20);
        until(() -> app.peekNextStartedActivity() != null);
    }

    @Test
    public void aHarmonyPressWithoutNetworkLeavesTheButtonRunning() throws Exception {
        Mapping harmony = new Mapping();
        harmony.setGesture(Gesture.SINGLE_PRESS);
        harmony.setAction(504);
        harmony.setExtraInfo("{\"token\":\"harmony-token\",\"hubId\":\"hub1\",\"activityId\":\"hub1-a1\"}");
        harmony.setPushState(PushState.NO_CHANGES);
        Mapping openApp = openNotesOnDoublePress();
        stored(ButtonType.CUSTOM, "{}", harmony, openApp);
        service.initButtonWithMode("log", button.getSerial(), ButtonType.CUSTOM.getValue(), true, 0);
        assertTrue(event(SyncTask.DONE).isSuccess());
        until(button::isStreaming);

        // the phone is offline: the Harmony request fails with no screen to tell, and the next press still runs
        ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : networks.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        button.press(19);
        button.press(20);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> app.peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.notes", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void theSeparationAlertWhenTheButtonGoesAway() throws InterruptedException {
        // the alert plays its ringtone from the assets
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        stored(ButtonType.SELFIE_V2, "{\"enable_separation_alert\":1}");
        service.initButtonWithMode("log", button.getSerial(), ButtonType.SELFIE_V2.getValue(), true, 0);
        assertTrue(event(SyncTask.DONE).isSuccess());

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        SyncProfile profile = service.getButtonDeviceList().get(button.getSerial());
        for (int away = 0; away < 2; away++) {
            // away for 11 s: the alert shows once its 10 s rescan has not found the button
            button.powerOff();
            long back = SystemClock.uptimeMillis() + 11000;
            until(() -> SystemClock.uptimeMillis() > back);
            assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
            // back in range, the selfie button's GATT and HID links are up again with no screen opened
            button.powerOn();
            until(() -> profile.getGattState() == 2 && profile.getHidState() == 2);
        }
    }

    @Test
    public void firmwareUpdateFromTheDownloadedFile() throws Exception {
        byte[] image = new byte[300];
        System.arraycopy("FL2.2.9r".getBytes(), 0, image, 100, 8);
        Firmware latest = new Firmware();
        latest.setDeviceModel("FL.2.1");
        latest.setVersionNum("FL2.2.9r");
        new ButtonModelsDataSource(RuntimeEnvironment.getApplication()).insert("FL.2.1");
        new FirmwaresDataSource(RuntimeEnvironment.getApplication()).insert(latest);
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "FL2.2.9r").toPath(), image);

        service.initButtonWithMode("log", button.getSerial(), ButtonType.MUSIC.getValue(), true, 0);
        assertTrue(event(SyncTask.UPDATE_FIRMWARE).isSuccess());
        assertEquals("FL2.2.9r", button.getFirmwareVersion());
    }
}
