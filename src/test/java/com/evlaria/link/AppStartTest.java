package com.evlaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.stubs.device.StandInDevices;
import com.evlaria.stubs.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the Application from the manifest, then the activity of the
 * manifest's LAUNCHER filter through create, start and resume, with the stand-in server and the
 * stand-in devices running. Prints the screen's title and visible texts and saves a screenshot
 * to target/start-screen.png. The README's start command runs this class alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Started per test and stopped in stopStandIns, so each test gets its own server.
     */
    private StandInServer server;

    @Before
    public void startStandIns() throws Exception {
        // the database helper would still hold an earlier test's signed-in user, whom the launcher sends on
        Singletons.reset(ButtonSqliteHelper.class);
        // The server starts before its URL goes into the setting, and both come before the devices
        // and the activity that may call it.
        server = new StandInServer();
        System.setProperty("evlaria.server", server.url());
        StandInDevices.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStandIns() {
        // Stops in reverse order of startStandIns: devices first, then the server.
        StandInDevices.stop();
        // the setting keeps naming the stopped server, so a late request fails here, not outside
        server.stop();
    }

    @Test
    public void theLauncherOpensAfterTheApplication() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The Application must be the manifest's LinkApplication, and its static context must be
        // that same instance.
        assertEquals(LinkApplication.class, application.getClass());
        assertEquals(application, LinkApplication.getContext());

        // Restricting to the app's own package keeps other launchers out of the query.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> launchers = application.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one LAUNCHER activity; a second one would make the choice below arbitrary.
        assertEquals(1, launchers.size());
        // Names the component explicitly, as the system's own launch intent does.
        launch.setClassName(application, launchers.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launchers.get(0).activityInfo.name);

        // setup() runs create, start and resume (and restores state and posts create) in order.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted to the main looper during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectVisibleTexts(root, texts);
        System.out.println("Started " + launcher.getName() + ", title: " + activity.getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // At least one visible, non-empty text must be on screen.
        assertFalse(texts.isEmpty());
        saveScreenshot(root, new File("target/start-screen.png"));
    }

    /**
     * Depth-first, so texts come out in view order. A view that is not VISIBLE hides its whole
     * subtree. Empty TextViews and their subclasses (buttons, edit fields) add nothing.
     */
    private static void collectVisibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Drawn outside a frame, a view's drawing time stays 0, so the pages' entry animations would
     * stand before their start (transparent) however long the clock runs: draw them as they end.
     */
    private static void endAnimations(View view) {
        // Clearing the animation draws the view in its final state rather than at the animation's
        // start.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        // Animations end before measuring so the drawn frame shows every page fully.
        endAnimations(root);
        // A fixed 1080 x 1920 frame, so screenshots from different runs compare pixel for pixel.
        int width = 1080, height = 1920;
        // The decor view is never laid out by a real window here, so it is measured and laid out
        // by hand before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if a clean build removed it.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
