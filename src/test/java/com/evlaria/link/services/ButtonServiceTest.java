package com.evlaria.link.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.enums.Command;
import com.evlaria.link.request.RequestFactory;
import com.evlaria.link.satellites.EvlariaButtonEvent;
import com.evlaria.link.satellites.EvlariaButtonState;
import com.evlaria.link.satellites.IButtonServiceHub;
import com.evlaria.link.satellites.IEvlariaDeviceCallback;
import com.evlaria.link.satellites.ISatelliteInterface;
import com.evlaria.link.satellites.OperationResult;
import com.evlaria.link.satellites.RegistrationState;
import com.evlaria.link.satellites.SatelliteManager;
import com.evlaria.link.utils.ButtonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBinder;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A third-party app binds ButtonService and registers; with nobody signed in to Link, the
 * verification that ButtonApiAccessService runs answers "not logged in" to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonServiceTest {

    @Test
    public void aThirdPartyAppRegisteringWithoutASignedInUserIsToldSo() throws Exception {
        // Reset first so the service, database and request factory use this test's application and
        // keep no signed-in user from an earlier test.
        Singletons.reset(ButtonSqliteHelper.class, ButtonUtil.class, RequestFactory.class, SatelliteManager.class);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before create(), which runs on the next line.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        ButtonService service = Robolectric.buildService(ButtonService.class).create().get();
        // The binder from onBind is wrapped in the AIDL proxy. The service lives in this process,
        // so calls reach it directly.
        IButtonServiceHub hub = IButtonServiceHub.Stub.asInterface(service.onBind(new Intent(app, ButtonService.class)));

        // Capacity 4: a fifth registration callback would make add throw IllegalStateException
        // inside the callback.
        final BlockingQueue<Object[]> received = new ArrayBlockingQueue<>(4);
        // One past the app's own uid, so the register call appears to come from another app.
        ShadowBinder.setCallingUid(app.getApplicationInfo().uid + 1);
        ISatelliteInterface satellite = hub.getSatelliteInterface();
        satellite.register(7, "secret-key", new IEvlariaDeviceCallback.Stub() {
            @Override
            public void onRegistrationStateChanged(OperationResult result, RegistrationState state, String token) {
                received.add(new Object[]{result, state, token});
            }

            @Override
            public void onButtonStateChanged(OperationResult result, EvlariaButtonState state, String serial) {
            }

            @Override
            public void onDeviceListGet(OperationResult result, List<String> devicesJson) {
            }

            @Override
            public void onButtonEvent(String serial, EvlariaButtonEvent event) {
            }
        });

        // register answers nothing directly; it starts ButtonApiAccessService with VERIFY.
        // Robolectric does not run started services, so the test runs that start itself.
        Intent verify = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Command.VERIFY, verify.getSerializableExtra("command"));
        Robolectric.buildService(ButtonApiAccessService.class, verify).create().startCommand(0, 1);
        Object[] answer = null;
        // Up to 100 rounds of idling the main looper plus a 30 ms poll, about 3 s before failing.
        for (int i = 0; i < 100 && answer == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            answer = received.poll(30, TimeUnit.MILLISECONDS);
        }
        if (answer == null) {
            fail("the app got no answer");
        }
        // Only the result and state are checked, not the token.
        assertEquals(OperationResult.STATE_NOT_LOGGED_IN, answer[0]);
        assertEquals(RegistrationState.STATE_UNREGISTERED, answer[1]);
    }
}
