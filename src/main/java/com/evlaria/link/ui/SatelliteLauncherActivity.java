package com.evlaria.link.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evlaria.link.db.ConfigDataSource;

/**
 * Entry point that SatelliteManager launches to pair a button for a third-party (satellite) app.
 * It has no screen: a signed-in user goes on to ThirdPartyModeActivity, anyone else to
 * IntroActivity, both with the satellite's app id.
 */
public class SatelliteLauncherActivity extends Activity {

    private static final String TAG = "SatelliteLauncher";
    public static final String EXTRA_APP_ID = "com.evlaria.link.ui.SatelliteLauncherActivity.EXTRA_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 when the launching intent carries no app id; the value is passed on as it is.
        int appId = getIntent().getIntExtra(EXTRA_APP_ID, 0);
        String token = new ConfigDataSource(this).getConfigByKey("token");
        // A null or empty stored token counts as signed out.
        Intent next = new Intent(this, TextUtils.isEmpty(token) ? IntroActivity.class : ThirdPartyModeActivity.class);
        next.putExtra(EXTRA_APP_ID, appId);
        startActivity(next);
        // Finishing at once keeps this screenless activity out of the back stack.
        finish();
    }

    /**
     * Ends the link flow started for a satellite app once the button is linked; the whole task
     * goes, so the user is back in the satellite app. The pair result itself reaches the satellite
     * through ButtonService.
     */
    public static void finish(Activity activity, String serial, int appId) {
        Log.d(TAG, "linked " + serial + " for app " + appId);
        // The result is set before finishAffinity, so it is in place when this activity closes.
        activity.setResult(RESULT_OK);
        activity.finishAffinity();
    }
}
