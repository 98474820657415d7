package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.fragments.intro.LinkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A satellite launch with nobody signed in goes through the intro to email sign-in, carrying the
 * app id at every step.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void aSatelliteSendsASignedOutUserThroughTheIntroToEmailSignInWithItsAppId() {
        // the database helper would still hold an earlier test's signed-in user
        Singletons.reset(ButtonSqliteHelper.class);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SatelliteLauncherActivity.class)
                .putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 7);
        // The launcher must hand over to IntroActivity and finish itself, with no screen of its
        // own.
        SatelliteLauncherActivity launcher = Robolectric.buildActivity(SatelliteLauncherActivity.class, launch).setup().get();
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // Built from the very intent the launcher started, so the app id reaches the intro as
        // Android would deliver it.
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(7, activity.getAppId());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_login_link_view_pager);
        // Four intro pages, starting with LinkFragment.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof LinkFragment);

        activity.findViewById(R.id.activity_login_link_button_email).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        // The default 0 differs from 7, so a missing extra fails here.
        assertEquals(7, signIn.getIntExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 0));
    }
}
