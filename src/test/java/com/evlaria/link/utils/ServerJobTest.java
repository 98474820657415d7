package com.evlaria.link.utils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.manager.ButtonGalleryManager;
import com.evlaria.link.request.RequestFactory;
import com.evlaria.link.services.ButtonApiAccessService;
import com.evlaria.link.services.ButtonService;
import com.evlaria.stubs.server.StandInServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's server jobs against the stand-in server: the evlaria.server setting points at it, each
 * ButtonApiAccessService start that the app makes runs as Android would run it, and the app's
 * singletons start afresh with each test's application.
 */
public abstract class ServerJobTest {
    protected StandInServer server;
    protected Application app;

    @Before
    public void pointTheAppAtTheServer() throws Exception {
        server = new StandInServer();
        System.setProperty("evlaria.server", server.url());
        // AsyncTasks run on the calling thread, so a job's network work is done by the time
        // runServices returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // These singletons hold the previous test's application and database; left alone, one
        // test's state would leak into the next.
        Singletons.reset(ButtonUtil.class, LogUtil.class, ActivityTrackerUtils.class, MappingUtil.class, ButtonSqliteHelper.class,
                ButtonGalleryManager.class, DeviceCheckerUtils.class, RequestFactory.class);
    }

    /**
     * The setting keeps naming the stopped server, so a late image or request fails here and goes
     * nowhere else. The image loader that the test's application set up goes with it.
     */
    @After
    public void stopServer() {
        server.stop();
        // Guarded because many tests never set up the image loader.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Runs each ButtonApiAccessService start that the app made, and those that their replies lead to. */
    protected void runServices() {
        while (true) {
            // Idling first lets posted callbacks make their own service starts before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // The loop ends only when no start is left, so a reply that starts another job keeps
            // it going.
            if (intent == null) {
                return;
            }
            // Starts of any other service are taken off the queue without being run.
            if (intent.getComponent().getClassName().equals(ButtonApiAccessService.class.getName())) {
                // Each intent gets a new service instance, started with flags 0 and start id 1.
                Robolectric.buildService(ButtonApiAccessService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** ButtonService as the app's screens bind it, with the phone's Bluetooth on. */
    protected ButtonService bindButtonService() {
        // Both the older and the newer Bluetooth permissions are granted, so the check passes on
        // whichever SDK level the test runs under.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ButtonService service = Robolectric.buildService(ButtonService.class).create().get();
        // Later bindService calls for ButtonService get this instance's binder, so the screens and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ButtonService.class), service.onBind(new Intent()));
        return service;
    }

    /** A session as the app keeps it: the server's token in the config table. */
    protected String signIn(String email) {
        String token = server.tokenFor(email);
        new ConfigDataSource(app).update("token", token);
        return token;
    }
}
