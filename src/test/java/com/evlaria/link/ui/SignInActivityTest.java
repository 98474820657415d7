package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evlaria.link.R;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.utils.ServerJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends ServerJobTest {

    @Test
    public void signsInByEmailAndOpensTheButtonList() {
        server.addUser("ann@example.org", "secret1");
        // as IntroActivity starts it, for no satellite app
        Intent intent = new Intent(app, SignInActivity.class).putExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 0);
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.activity_sign_in_edit_text_email)).setText("ann@example.org");
        ((EditText) activity.findViewById(R.id.activity_sign_in_edit_text_password)).setText("secret1");
        activity.findViewById(R.id.activity_sign_in_button_sign_in).performClick();
        runServices();

        assertNotNull(new ConfigDataSource(app).getConfigByKey("token"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListButtonActivity.class.getName(), next.getComponent().getClassName());
    }
}
