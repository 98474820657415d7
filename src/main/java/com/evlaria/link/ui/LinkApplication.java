/*
 * Sets up process-wide services at startup: crash reporting, two analytics clients, the shared
 * image loader, default fonts, and ringtone and supported-app lists read from assets that other
 * code reads through static getters. The application registers for every activity's lifecycle
 * callbacks, and six of its seven activity callbacks overwrite one shared state field. Amazon
 * analytics sessions are resumed and paused around each activity. A trim-memory call that arrives
 * while that state is paused or stopped sets a background flag that other code reads and clears.
 * The analytics manager, the lists and the static context are set only in onCreate, so the static
 * getters return null before it runs.
 */
package com.evlaria.link.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.InitializationException;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.link.constants.URLs;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.models.AppInfo;
import com.evlaria.link.models.Ringtone;
import com.evlaria.link.utils.AppUtil;
import com.evlaria.link.utils.CryptoUtils;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.parceler.apache.commons.lang.StringUtils;

public class LinkApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private enum LIFECYCLE { CREATE, START, RESUME, PAUSE, STOP, DESTROY }
    /**
     * Holds the last lifecycle callback received from any activity in the process, not one per
     * activity. onTrimMemory reads it.
     */
    private LIFECYCLE mState;
    private static Context mContext;
    /**
     * Stays null when MobileAnalyticsManager setup throws. Every user checks for null first, so
     * the app keeps working without Amazon analytics.
     */
    private static MobileAnalyticsManager analytics;
    private static Set<String> mSetStreamButton;
    private static List<Ringtone> mListRingtone;
    private static List<AppInfo> mListSupportedAppInfo;
    /**
     * Set by onTrimMemory after a pause or stop. Cleared whenever any activity is created or
     * destroyed, and writable from outside through setWasInBackground.
     */
    public static boolean isWasInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that lifecycle tracking covers the very first activity.
        registerActivityLifecycleCallbacks(this);

        Fabric.with(this, new Crashlytics());

        // Starts empty. getListStreamingButton hands out this same mutable set for other code to
        // fill.
        mSetStreamButton = new HashSet<>();

        // Both lists are read from assets once per process. Their getters return these same
        // instances.
        mListRingtone = AppUtil.getListRingtoneFromAsset(this);
        mListSupportedAppInfo = AppUtil.getListSupportedAppsFromAsset(this);

        // Each call passes one of the four system family names and a bundled font path to
        // FontsOverride.
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Gotham-Light.otf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Gotham-Book.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/Gotham-Medium.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Gotham-Bold.otf");

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        ConfigDataSource configDataSource = new ConfigDataSource(this);

        String email = configDataSource.getConfigByKey("email");
        // Only a non-empty stored email is attached. The Flurry user id is CryptoUtils.md5 of the
        // email rather than the address itself.
        if(email != null && !StringUtils.isEmpty(email)) {
            Crashlytics.getInstance().core.setUserEmail(email);

            FlurryAgent.setUserId(CryptoUtils.md5(email));
        }

        // The SDK build number and version are added as custom keys, so crash reports show which
        // SDK build was running.
        Crashlytics.getInstance().core.setString("SDK Build Number", SDKSetting.getBuildNumber());
        Crashlytics.getInstance().core.setString("SDK Version", SDKSetting.getSDKVersion());

        // getOrCreateInstance throws InitializationException on failure. The exception is caught
        // and logged, so startup continues with analytics left null.
        try {
            analytics = MobileAnalyticsManager.getOrCreateInstance(
                    getApplicationContext(),
                    "YOUR_AMAZON_MOBILE_ANALYTICS_APP_ID", //Amazon Mobile Analytics App ID
                    "YOUR_COGNITO_IDENTITY_POOL_ID" //Amazon Cognito Identity Pool ID
            );
            Log.i("+A SplashScreen", "Create: init amazon mobile ok");

        } catch (InitializationException ex) {
            Log.e(this.getClass().getName(), "Failed to initialize Amazon Mobile Analytics", ex);
        }

        // The list and the scan screen draw gallery logos from their first frame, before any
        // third-party screen has set the loader up.
        ImageLoader.getInstance().init(imageLoaderConfiguration(this).build());

        // Assigned last, so getContext returns null until onCreate reaches this point.
        mContext = getApplicationContext();
    }

    /**
     * The shared ImageLoader's settings: a 2 * 1024 * 1024 = 2 MiB memory cache, and images from the
     * evlaria.server setting when set.
     */
    static ImageLoaderConfiguration.Builder imageLoaderConfiguration(Context context) {
        // Only network fetches are overridden: each URI is passed through URLs.resolve before the
        // base downloader opens the stream.
        return new ImageLoaderConfiguration.Builder(context)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .imageDownloader(new BaseImageDownloader(context) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        return super.getStreamFromNetwork(URLs.resolve(imageUri), extra);
                    }
                });
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(base);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mState = LIFECYCLE.CREATE;
        // Creating any activity counts as being back in the foreground, so the flag is cleared.
        isWasInBackground = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mState =  LIFECYCLE.START;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mState =  LIFECYCLE.RESUME;
        if(analytics != null) {
            Log.i("+A SplashScreen", "Resume: resumeSession");

            // Paired with pauseSession in onActivityPaused, so the session follows whichever
            // activity is in front.
            analytics.getSessionClient().resumeSession();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mState =  LIFECYCLE.PAUSE;
        if(analytics != null) {
            Log.i("+A SplashScreen", "Pause: pauseSession");

            analytics.getSessionClient().pauseSession();

            Log.i("+A SplashScreen", "Pause: submitEvents");
            // Queued events are submitted on every pause, so they are sent before the app may
            // leave the foreground.
            analytics.getEventClient().submitEvents();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mState =  LIFECYCLE.STOP;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mState =  LIFECYCLE.DESTROY;
        // Destroying any activity also clears the flag, for example when finishing one screen
        // reveals another.
        isWasInBackground = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only a trim that arrives after a pause or stop callback marks the app as having been in
        // the background. A trim during RESUME leaves the flag as it was.
        if(mState == LIFECYCLE.STOP || mState == LIFECYCLE.PAUSE) {
            isWasInBackground = true;
        }
    }

    public static boolean getWasInBackground(){
        return isWasInBackground;
    }

    public static void setWasInBackground(boolean _isWasInBackground){
        isWasInBackground = _isWasInBackground;
    }

    public static void onAmazonSubmitEvent(String title, String value) {
        if(analytics != null) {
            // The event type and its single attribute key are both the title, and value is the
            // attribute value. For example, ("Mode", "music") records a "Mode" event with
            // Mode=music. Nothing is recorded when analytics is null.
            AnalyticsEvent amazonEvent = analytics.getEventClient().createEvent(title)
                    .withAttribute(title, value);

            analytics.getEventClient().recordEvent(amazonEvent);
        }
    }

    public static List<Ringtone> getListRingtone(){
        return mListRingtone;
    }

    public static List<AppInfo> getListSupportedAppInfos() {
        return mListSupportedAppInfo;
    }

    public static Set<String> getListStreamingButton(){
        return mSetStreamButton;
    }
}
