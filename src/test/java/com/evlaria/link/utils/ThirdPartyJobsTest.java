package com.evlaria.link.utils;

import static com.evlaria.stubs.device.StandInDevices.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.evlaria.ble.shine.ButtonSdkState;
import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.manager.SyncProfile;
import com.evlaria.link.responses.HarmonyResponse;
import com.evlaria.link.responses.IFResponse;
import com.evlaria.link.responses.YoResponse;
import com.evlaria.link.satellites.DeviceDbHelper;
import com.evlaria.link.satellites.EvlariaButtonEvent;
import com.evlaria.link.satellites.EvlariaButtonState;
import com.evlaria.link.satellites.IButtonServiceHub;
import com.evlaria.link.satellites.IEvlariaDeviceCallback;
import com.evlaria.link.satellites.ISatelliteInterface;
import com.evlaria.link.satellites.OperationResult;
import com.evlaria.link.satellites.RegistrationState;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.services.ButtonService;
import com.evlaria.link.ui.SatelliteLauncherActivity;
import com.evlaria.link.ui.ThirdPartyModeActivity;
import com.evlaria.stubs.device.StandInDevices;
import com.evlaria.stubs.server.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** IFTTT, Harmony, Yo and the button gallery, each from the app's own entry to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyJobsTest extends ServerJobTest {

    private StandInServer.User ann;
    private AppCompatActivity activity;

    @Before
    public void signInAnn() {
        ann = server.addUser("ann@example.org", "secret1");
        signIn("ann@example.org");
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void iftttIsCheckedAndAnEventSent() throws Exception {
        // Ann's account is marked as connected to IFTTT, so the verification below succeeds.
        ann.iftttConnected = true;
        // A one-slot array lets the lambda hand the reply back; it is filled before runServices
        // returns.
        IFResponse[] checked = new IFResponse[1];
        IFUtil ifttt = new IFUtil(response -> checked[0] = response, activity);

        // signIn supplies the token to pass and writes it to the config table again.
        ifttt.verifyEnableEvlariaChannelInIFTTTWithEvlariaUserToken(activity, signIn("ann@example.org"));
        runServices();
        assertEquals(IFResponse.IF_VERIFY_ENABLE_SUCCESS, checked[0].getCode());

        ifttt.sendIFTTTToServerWithEventType("FL0A1", "FL.2.1", "double");
        runServices();
        JSONObject event = ann.iftttEvents.get(0);
        assertEquals("FL0A1", event.getString("SerialNo"));
        assertEquals("double", event.getString("EventType"));
    }

    @Test
    public void harmonyHubsAreFetchedAndAnActivityStartedThenEnded() throws Exception {
        // The first activity, Watch TV, gets the id hub1-a1, which the lookup below relies on.
        StandInServer.Hub hub = server.addHarmonyHub("harmony-token", "hub1", "Living room", "Watch TV", "Listen");
        HarmonyResponse[] fetched = new HarmonyResponse[1];
        HarmonyUtil harmony = new HarmonyUtil(response -> fetched[0] = response, activity);

        harmony.fetchHubsWithHarmonyToken(activity, "harmony-token");
        runServices();
        assertEquals(HarmonyResponse.HARMONY_FETCH_SUCCESS, fetched[0].getCode());
        JSONObject activities = new JSONObject(fetched[0].getResponse()).getJSONObject("hubs").getJSONObject("hub1")
                .getJSONObject("response").getJSONObject("data").getJSONObject("activities");
        assertEquals("Watch TV", activities.getJSONObject("hub1-a1").getString("name"));

        harmony.sendHarmonyCommandToServerWithHubId("harmony-token", "hub1", "hub1-a1");
        runServices();
        assertEquals(Arrays.asList("hub1-a1"), hub.current);

        // Sending the same activity a second time ends it, leaving the hub with no current
        // activity.
        harmony.sendHarmonyCommandToServerWithHubId("harmony-token", "hub1", "hub1-a1");
        runServices();
        assertTrue(hub.current.isEmpty());
    }

    @Test
    public void yoSignsInReadsTheContactsAndSendsAYo() {
        // Ann's Yo contacts are bob and carl; each must also exist as a Yo user to receive a Yo.
        server.addYoUser("ann", "yo-pass", "bob", "carl");
        StandInServer.YoUser bob = server.addYoUser("bob", "bob-pass");
        StandInServer.YoUser carl = server.addYoUser("carl", "carl-pass");
        // Every Yo reply overwrites last, so each step reads it right after its own runServices.
        YoResponse[] last = new YoResponse[1];
        YoUtil yo = new YoUtil(response -> last[0] = response, activity);

        yo.loginYo(activity, "ann", "yo-pass");
        runServices();
        String yoToken = last[0].getYoToken();
        yo.getYoContacts(activity, yoToken);
        runServices();
        List<String> contacts = last[0].getContactList();
        assertEquals(Arrays.asList("bob", "carl"), contacts);

        yo.sendYoToContacts(contacts, yoToken);
        runServices();
        // Each contact records the Yo name of the sender.
        assertEquals(Arrays.asList("ann"), bob.received);
        assertEquals(Arrays.asList("ann"), carl.received);
    }

    @Test
    public void aGalleryAppIsLoadedForThirdPartyMode() throws Exception {
        server.addFirmware("FL.2.1", "FL2.3.0r.bin", new byte[]{1, 2, 3});
        server.addGalleryApp(7, "Sketch", "org.example.sketch", "sketch-key", "Next page", "Previous page");
        // Bound before the screen is built, so the screen finds the service when it starts.
        bindButtonService();
        Intent intent = new Intent(app, ThirdPartyModeActivity.class).putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 7);

        // setup runs the screen through onResume; runServices then runs the gallery request it
        // queued.
        ThirdPartyModeActivity screen = Robolectric.buildActivity(ThirdPartyModeActivity.class, intent).setup().get();
        runServices();

        assertEquals("Sketch", ButtonGalleryManager.getInstance(app).getButtonGalleryByAppId(7).getAppName());
        // The gallery app gives two actions, so the single-click group shows at full alpha and the
        // triple-click group is dimmed to 0.25.
        assertEquals(1.0f, screen.findViewById(R.id.group_single_click).getAlpha(), 0f);
        assertEquals(0.25f, screen.findViewById(R.id.group_triple_click).getAlpha(), 0f);
    }

    @Test
    public void aSubscribedSatelliteAppReceivesAPressOfItsButton() throws Exception {
        server.addFirmware("FL.2.1", "FL2.2.8r", new byte[]{1});
        server.addGalleryApp(7, "Sketch", "org.example.sketch", "sketch-key", "Next page");
        // the app's gallery entry, as the third-party mode screen loads it
        Robolectric.buildActivity(ThirdPartyModeActivity.class,
                new Intent(app, ThirdPartyModeActivity.class).putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 7)).setup();
        runServices();
        // The SDK state and the satellite singletons are cleared before the devices start, so no
        // earlier test's link carries over.
        ButtonSdkState.reset();
        Singletons.reset(SatelliteManager.class, DeviceDbHelper.class);
        // Paired with stop in the finally block, so a failed assertion leaves no devices running
        // into the next test.
        StandInDevices.start(app);
        try {
            // a button paired with the app before, as the database holds it
            Button paired = new Button();
            paired.setSerialNum(StandInDevices.button.getSerial());
            paired.setMode(ButtonType.ThirdPartyApp);
            paired.setLinkStatus(LinkStatus.LINKED);
            paired.setPushState(PushState.NO_CHANGES);
            // app_id 7 ties the button to the gallery app loaded above.
            paired.setExtraInfos("{\"app_id\":7}");
            new ButtonsDataSource(app).insert(paired);
            ButtonService service = bindButtonService();
            SyncProfile profile = service.getButtonDeviceList().get(paired.getSerialNum());
            until(() -> profile.getGattState() == 2 && profile.getHidState() == 2);
            // the app subscribes once the service's streaming restart, a second after the HID link is up, is over
            long later = SystemClock.uptimeMillis() + 2000;
            until(() -> SystemClock.uptimeMillis() > later);

            BlockingQueue<Object[]> registrations = new LinkedBlockingQueue<>();
            // One queue collects both button states and button events, so it answers both of the
            // waits below.
            BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
            ShadowBinder.setCallingUid(app.getApplicationInfo().uid + 1); // the satellite app calls in
            // The binder goes through Stub.asInterface, as a client app's would.
            ISatelliteInterface satellite = IButtonServiceHub.Stub.asInterface(service.onBind(new Intent())).getSatelliteInterface();
            // The app id and key must match the gallery entry added above for the registration to
            // succeed.
            satellite.register(7, "sketch-key", new IEvlariaDeviceCallback.Stub() {
                @Override
                public void onRegistrationStateChanged(OperationResult result, RegistrationState state, String token) {
                    registrations.add(new Object[]{result, state, token});
                }

                @Override
                public void onButtonStateChanged(OperationResult result, EvlariaButtonState state, String serial) {
                    heard.add(state);
                }

                @Override
                public void onDeviceListGet(OperationResult result, List<String> devicesJson) {
                }

                @Override
                public void onButtonEvent(String serial, EvlariaButtonEvent event) {
                    heard.add(event);
                }
            });
            runServices();
            // registered with the gallery's key, the app holds a token
            until(() -> !registrations.isEmpty());
            Object[] registered = registrations.poll();
            assertEquals(OperationResult.STATE_SUCCESSFUL, registered[0]);
            assertEquals(RegistrationState.STATE_REGISTERED, registered[1]);
            assertEquals(32, ((String) registered[2]).length());
            // The subscription is confirmed through onButtonStateChanged, not through a return
            // value.
            satellite.subscribe(paired.getSerialNum());
            until(() -> heard.contains(EvlariaButtonState.STATE_SUBSCRIBED));
            StandInDevices.button.press(19);
            // The press comes back through onButtonEvent.
            until(() -> heard.contains(EvlariaButtonEvent.SINGLE_PRESS));
        } finally {
            StandInDevices.stop();
            ButtonSdkState.reset();
            Singletons.reset(SatelliteManager.class, DeviceDbHelper.class);
        }
    }
}
