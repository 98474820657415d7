package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.evlaria.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    @Test
    public void keepsTheAppIdAndAsksForTheMissingPassword() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 7);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        assertEquals(7, activity.getAppId());

        ((android.widget.EditText) activity.findViewById(R.id.activity_sign_in_edit_text_email)).setText("a@b.example");
        activity.findViewById(R.id.activity_sign_in_button_sign_in).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
