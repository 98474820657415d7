package com.evlaria.link.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.ble.shine.ButtonSdkState;
import com.evlaria.bolt.BoltAdapter;
import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.adapters.ListChangeCommandAdapter;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.entities.BoltObject;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.enums.SyncTask;
import com.evlaria.link.fragments.intro.improvement.MusicCardFragment;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.services.BoltService;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.ui.bolt.SelectBoltActivity;
import com.evlaria.link.ui.bolt.UpdateBoltFirmwareActivity;
import com.evlaria.link.utils.BoltUtil;
import com.evlaria.link.utils.ServerJobTest;
import com.evlaria.stubs.device.StandInDevices;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each screen opened from the screen that starts it, by a user's tap or the starter's own flow,
 * with the intent that the starter gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPathsTest extends ServerJobTest {

    @After
    public void switchOff() {
        StandInDevices.stop();
    }

    private static <T extends Activity> T opened(Activity starter, Class<T> screen) {
        Intent next = shadowOf(starter).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private void store(String serial, ButtonType mode) {
        Button button = new Button();
        button.setSerialNum(serial);
        button.setMode(mode);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        new ButtonsDataSource(app).insert(button);
    }

    /** Runs the app's server requests and the main looper until the condition holds. */
    private void served(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A fresh bulb adapter, the stand-in button and bulb in range, and Ann signed in. */
    private void bulbAndButtonInRange() throws Exception {
        Field instance = BoltAdapter.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        BoltAdapter.devices.clear();
        ButtonSdkState.reset();
        Singletons.reset(SatelliteManager.class);
        StandInDevices.start(app);
        server.addUser("ann@example.org", "secret1");
        signIn("ann@example.org");
    }

    /** BoltService as SelectBoltActivity binds it. */
    private void bindBoltService() {
        BoltService service = Robolectric.buildService(BoltService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BoltService.class),
                new ComponentName(app, BoltService.class), service.onBind(new Intent()));
    }

    /** The bulb choice lists the stand-in bulb, its firmware read. */
    private static boolean bulbRead(ListView connected) {
        return connected.getAdapter() != null && connected.getAdapter().getCount() == 1
                && !((BoltObject) connected.getAdapter().getItem(0)).getFirmwareVersion().isEmpty();
    }

    /** The detail screen as a row of the button list opens it. */
    private DetailButtonActivity detail(String serial, ButtonType mode) {
        store(serial, mode);
        Intent intent = new Intent(app, DetailButtonActivity.class).putExtra("serial_number", serial)
                .putExtra("ota", false).putExtra("is_activity_tracker_enabled", false).putExtra("name", "Remote")
                .putExtra("is_latest_firmware", false).putExtra("wrist_flick", false);
        return Robolectric.buildActivity(DetailButtonActivity.class, intent).setup().get();
    }

    /** Edit, tap the single press and link the command with this action id. */
    private static void pickCommand(DetailButtonActivity detail, int action) {
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        pickCommand(detail, 0, action);
    }

    /** While editing, tap the gesture in this row: the list of commands that it can take. */
    private static ListView commandsFor(DetailButtonActivity detail, int gesture) {
        ((ViewGroup) detail.findViewById(R.id.activity_detail_button_layout_gestures)).getChildAt(gesture).performClick();
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** While editing, tap the gesture in this row and link the command with this action id. */
    private static void pickCommand(DetailButtonActivity detail, int gesture, int action) {
        ListView commands = commandsFor(detail, gesture);
        ListChangeCommandAdapter adapter = (ListChangeCommandAdapter) commands.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getItemActionID() == action) {
                adapter.getView(i, null, commands).findViewById(R.id.item_change_command_relative_layout_button_link).performClick();
                return;
            }
        }
        throw new AssertionError("no command " + action);
    }

    @Test
    public void theListLinksANewButtonInTheModeChosen() {
        StandInDevices.start(app);
        ListButtonActivity list = Robolectric.buildActivity(ListButtonActivity.class,
                new Intent(app, ListButtonActivity.class)).setup().get();
        assertEquals(ButtonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        list.findViewById(R.id.activity_list_button_button_add).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        LinkActivity link = opened(list, LinkActivity.class);
        assertEquals(ButtonType.SELFIE_V2.getValue(), link.getIntent().getIntExtra("mode", 0));
        // the scan's progress in the bar leaves the title in view
        assertTrue(link.findViewById(R.id.actionbar_title).isShown());
        assertTrue(link.findViewById(R.id.group_linking).isShown());
        assertEquals("android.resource://com.evlaria.link/" + R.raw.shinehelp,
                shadowOf((VideoView) link.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void aFreshLinkShowsTheModesCards() {
        store("F0P01", ButtonType.MUSIC);
        bindButtonService();
        // as LinkActivity opens the detail once a button is linked
        Intent intent = new Intent(app, DetailButtonActivity.class).putExtra("serial_number", "F0P01")
                .putExtra("ota", false).putExtra("link_new_or_change_mode", true).putExtra("is_activity_tracker_enabled", false);
        DetailButtonActivity detail = Robolectric.buildActivity(DetailButtonActivity.class, intent).setup().get();

        OnboardingActivity cards = opened(detail, OnboardingActivity.class);
        ViewPager pager = (ViewPager) cards.findViewById(R.id.activity_login_link_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(cards.getSupportFragmentManager().getFragments().get(0) instanceof MusicCardFragment);
        // ButtonService has not connected the button: the separation card won't open the alert's set-up
        cards.getSupportFragmentManager().getFragments().get(2).getView()
                .findViewById(R.id.fragment_separation_alert_card_button_enable).performClick();
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    @Test
    public void aFreshLinkInAModeWithoutCardsShowsItsTutorial() {
        store("F0P02", ButtonType.BOLT_CONTROL_V2);
        bindButtonService();
        Intent intent = new Intent(app, DetailButtonActivity.class).putExtra("serial_number", "F0P02")
                .putExtra("ota", false).putExtra("link_new_or_change_mode", true);
        DetailButtonActivity detail = Robolectric.buildActivity(DetailButtonActivity.class, intent).setup().get();

        TutorialSingleModeActivity tutorial = opened(detail, TutorialSingleModeActivity.class);
        assertEquals(R.drawable.bg_tutorial_mode_bolt,
                shadowOf(tutorial.findViewById(R.id.rl_tutorial_mode).getBackground()).getCreatedFromResId());
        assertTrue(((TextView) tutorial.findViewById(R.id.tv_description)).getText().toString()
                .startsWith(tutorial.getString(R.string.we_have_changed)));
    }

    @Test
    public void theUpdateRunsOnItsScreenWhichTheFinishedUpdateCloses() {
        DetailButtonActivity detail = detail("F0P03", ButtonType.MUSIC);
        detail.findViewById(R.id.activity_detail_button_button_update_firmware).performClick();

        OtaActivity ota = opened(detail, OtaActivity.class);
        assertTrue(ota.findViewById(R.id.pw_spinner).isShown());
        // the app's event reaches the screen through the receiver that the manifest declares
        app.sendBroadcast(new Intent("com.evlaria.link.event")
                .putExtra("event", Parcels.wrap(new ButtonEvent("F0P03", SyncTask.UPDATE_FIRMWARE, true))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ota.isFinishing());
    }

    @Test
    public void theIftttCommandOpensItsChannelScreen() {
        DetailButtonActivity detail = detail("F0P04", ButtonType.ACTIVITY);
        pickCommand(detail, 502);

        IFActivity screen = opened(detail, IFActivity.class);
        ViewPager videos = (ViewPager) screen.findViewById(R.id.activity_if_view_pager_video_tutorial);
        assertEquals(2, videos.getAdapter().getCount());
        assertTrue(screen.findViewById(R.id.activity_if_relative_layout_button_open_if).isShown());
    }

    @Test
    public void theHarmonyCommandOpensItsHubScreen() {
        DetailButtonActivity detail = detail("F0P05", ButtonType.ACTIVITY);
        pickCommand(detail, 504);

        Intent harmony = shadowOf(detail).getNextStartedActivity();
        ActivityController<HarmonyActivity> controller = Robolectric.buildActivity(HarmonyActivity.class, harmony).setup();
        HarmonyActivity screen = controller.get();
        ListView hubs = (ListView) screen.findViewById(R.id.activity_harmony_list_view_activity_harmony);
        assertTrue(hubs.isShown());
        // no Harmony token yet: the hub's sign-in page opens with the user's token
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

        // the sign-in page comes back with the Harmony token: the hubs' activities are listed and a tap checks one
        server.addHarmonyHub("harmony-token", "hub1", "Living room", "Watch TV");
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("app://harmonyMessage?token=harmony-token")));
        runServices();
        View row = hubs.getAdapter().getView(1, null, hubs);
        row.findViewById(R.id.item_choose_activity_harmony_relative_layout_root).performClick();
        row = hubs.getAdapter().getView(1, row, hubs);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_choose_activity_harmony_image_view_check_icon).getVisibility());
    }

    @Test
    public void thePanicCommandsDescribeTheirOwnAction() {
        DetailButtonActivity detail = detail("F0P08", ButtonType.PANIC);
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        ListView commands = commandsFor(detail, 0);
        ListChangeCommandAdapter adapter = (ListChangeCommandAdapter) commands.getAdapter();
        int described = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            int action = adapter.getItem(i).getItemActionID();
            if (action == 1001 || action == 1002) {
                String content = ((TextView) adapter.getView(i, null, commands).findViewById(R.id.item_change_command_content)).getText().toString();
                assertEquals(detail.getString(action == 1001 ? R.string.send_a_predefined_text_so_n_you_press_button
                        : R.string.automatically_call_your_friend_when_you_press_the_button), content);
                described++;
            }
        }
        assertEquals(2, described);
    }

    @Test
    public void theYoCommandShowsItsTutorialOnce() {
        DetailButtonActivity detail = detail("F0P06", ButtonType.ACTIVITY);
        pickCommand(detail, 503);

        YoIFTutorialActivity tutorial = opened(detail, YoIFTutorialActivity.class);
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.activity_yo_if_tutorial_view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        String title = ((TextView) tutorial.findViewById(R.id.fragment_yo_tutorial_play_text_view_content)).getText().toString();
        assertTrue(title, title.endsWith(tutorial.getString(R.string.fragment_yo_if_tutorial_send_a_yo_content)));

        // signed in to Yo, the user's contacts are offered to choose from
        server.addYoUser("ann", "yo-pass", "bob", "carl");
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(login).getView();
        ((TextView) form.getChildAt(0)).setText("ann");
        ((TextView) form.getChildAt(1)).setText("yo-pass");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        ListView contacts = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        View row = contacts.getAdapter().getView(1, contacts.getAdapter().getView(0, null, contacts), contacts);
        assertEquals("carl", ((TextView) row.findViewById(R.id.item_choose_yo_text_view_name)).getText().toString());
    }

    @Test
    public void theBulbCommandMapsTheChosenBulbOncePerGesture() throws Exception {
        bulbAndButtonInRange();
        String serial = StandInDevices.button.getSerial();
        server.addButton(serial, ButtonType.BOLT_CONTROL_V2.getValue(), "ann@example.org");
        ButtonService buttons = bindButtonService();
        bindBoltService();
        DetailButtonActivity detail = detail(serial, ButtonType.BOLT_CONTROL_V2);
        buttons.initButtonWithMode("log", serial, ButtonType.BOLT_CONTROL_V2.getValue(), false, 0);
        // the bulbs' latest firmware, which the stand-in bulb runs, comes with the button's connection
        server.addFirmware("leo", "0.0.36", new byte[32 * 16]);
        served(() -> buttons.getGattState(serial) == BluetoothProfile.STATE_CONNECTED
                && new FirmwaresDataSource(app).getFirmwareByModel("leo") != null);

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        for (int gesture = 0; gesture < 2; gesture++) {
            pickCommand(detail, gesture, 601);
            ActivityController<SelectBoltActivity> choice =
                    Robolectric.buildActivity(SelectBoltActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
            SelectBoltActivity bulbs = choice.get();
            assertTrue(((TextView) bulbs.findViewById(R.id.activity_select_bolt_description)).getText().toString()
                    .startsWith("Select the bulbs your "));
            ListView connected = (ListView) bulbs.findViewById(R.id.activity_select_bolt_list_connected_devices);
            served(() -> bulbRead(connected));
            if (gesture == 0) {
                connected.performItemClick(null, 0, 0);
                // the chosen bulb blinks for half a second before the user saves
                long blinked = System.currentTimeMillis() + 1000;
                served(() -> System.currentTimeMillis() > blinked);
            } else {
                // the single press's bulb comes chosen
                assertTrue(((BoltObject) connected.getAdapter().getItem(0)).isSelected());
            }
            shadowOf(bulbs).clickMenuItem(R.id.action_next);
            served(bulbs::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(bulbs).getResultCode());
            choice.pause().stop().destroy();
        }
        runServices();

        // the double press names the bulb once, though the single press named it before
        JSONArray mappings = server.buttons.get(serial).json.getJSONObject("mappings").getJSONArray("data");
        for (int i = 0; i < mappings.length(); i++) {
            assertEquals(1, mappings.getJSONObject(i).getJSONObject("extra_info").getJSONArray("bolts").length());
        }
        assertEquals(2, mappings.length());
    }

    @Test
    public void aChosenBulbWithOldFirmwareIsUpdatedFirst() throws Exception {
        bulbAndButtonInRange();
        // image B of 0.0.37, as the stand-in bulb reads its header
        byte[] image = new byte[32 * 16];
        image[4] = (byte) (37 << 1 | 1);
        image[6] = (byte) (image.length / 4);
        server.addFirmware("leo", "0.0.37", image);
        // the bulbs' latest firmware is asked for with the button's when ButtonService connects the button
        ButtonService buttons = bindButtonService();
        String serial = StandInDevices.button.getSerial();
        store(serial, ButtonType.BOLT_CONTROL_V2);
        buttons.initButtonWithMode("log", serial, ButtonType.BOLT_CONTROL_V2.getValue(), true, 0);
        served(() -> BoltUtil.getFirmwareData() != null);
        bindBoltService();
        Intent intent = new Intent(app, SelectBoltActivity.class).putExtra("serial_number", serial);
        SelectBoltActivity bulbs = Robolectric.buildActivity(SelectBoltActivity.class, intent).setup().get();

        ListView connected = (ListView) bulbs.findViewById(R.id.activity_select_bolt_list_connected_devices);
        served(() -> bulbRead(connected));
        connected.performItemClick(null, 0, 0);
        shadowOf(bulbs).clickMenuItem(R.id.action_next);
        MaterialDialog dialog = (MaterialDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        UpdateBoltFirmwareActivity update = opened(bulbs, UpdateBoltFirmwareActivity.class);
        assertEquals("Bolt",
                ((TextView) update.findViewById(R.id.activity_update_firmware_bolt_text_view_bolt_name)).getText().toString());
        assertArrayEquals(image, BoltUtil.getFirmwareData());
        // the update runs to its end, not into the next test's bulb
        served(() -> "0.0.37".equals(StandInDevices.bulb.getFirmwareVersion()));
    }

    @Test
    public void aSatelliteOpensThirdPartyModeForASignedInUser() throws Exception {
        server.addFirmware("FL.2.1", "FL2.3.0r.bin", new byte[]{1, 2, 3});
        server.addGalleryApp(7, "Sketch", "org.example.sketch", "sketch-key", "Next page");
        server.addUser("ann@example.org", "secret1");
        signIn("ann@example.org");
        Intent launch = new Intent(app, SatelliteLauncherActivity.class).putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 7);
        SatelliteLauncherActivity launcher = Robolectric.buildActivity(SatelliteLauncherActivity.class, launch).setup().get();

        ThirdPartyModeActivity mode = opened(launcher, ThirdPartyModeActivity.class);
        runServices();
        assertFalse(mode.isFinishing());
        assertEquals("Sketch\n" + mode.getString(R.string.button),
                ((TextView) mode.findViewById(R.id.mode_name)).getText().toString());
    }
}
