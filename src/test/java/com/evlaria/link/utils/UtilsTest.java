package com.evlaria.link.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evlaria.link.models.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void utcDatesParseWithOrWithoutMillisAndBadTextGivesNull() {
        assertEquals(1456827630000L, DateTimeUtil.parseUTCDateTime("2016-03-01T10:20:30Z").getTime());
        assertEquals(1456827630123L, DateTimeUtil.parseUTCDateTime("2016-03-01T10:20:30.123Z").getTime());
        assertNull(DateTimeUtil.parseUTCDateTime("yesterday"));
        assertNull(DateTimeUtil.parseUTCDateTime(null));
    }

    @Test
    public void bulbGroupIdsRunFrom1To125Then127() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int id = 1; id < 125; id++) {
            BoltUtil.addGroupId(app, id);
        }
        assertEquals(125, BoltUtil.generateGroupId(app));
        // with every id used the call must still come back
        Future<Integer> none = Executors.newSingleThreadExecutor().submit(() -> BoltUtil.generateGroupId(app));
        assertEquals(127, (int) none.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void supportedAppsAreReadFromTheAsset() {
        List<AppInfo> apps = AppUtil.getListSupportedAppsFromAsset(RuntimeEnvironment.getApplication());
        AppInfo maps = apps.get(0);
        // SyncProfile opens maps by this exact name
        assertEquals("Google Map", maps.getAppName());
        assertEquals("com.google.android.apps.maps", maps.getAppPackage());
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensInTheBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.evlaria.link"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);

        PlayStoreUtils.openMarketApp(app);

        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(web.getData(), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
