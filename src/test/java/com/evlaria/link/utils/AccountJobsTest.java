package com.evlaria.link.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.ui.IntroActivity;
import com.evlaria.link.ui.ListButtonActivity;
import com.evlaria.link.ui.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in, sign-up, password reset and sign-out, from the sign-in screen and LoginUtils to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerJobTest {

    /**
     * Each call builds a fresh sign-in screen, fills the form and taps the button. It then runs
     * the queued server requests, so their result is in place on return.
     */
    private SignInActivity press(int button, String email, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activity_sign_in_edit_text_email)).setText(email);
        ((EditText) activity.findViewById(R.id.activity_sign_in_edit_text_password)).setText(password);
        activity.findViewById(button).performClick();
        runServices();
        return activity;
    }

    private String dialogText() {
        // The newest dialog must be a MaterialDialog, or this throws ClassCastException.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void signInKeepsTheServersSessionAndOpensTheListAsDoesTheNextStart() {
        server.addUser("ann@example.org", "secret1");
        SignInActivity activity = press(R.id.activity_sign_in_button_sign_in, "ann@example.org", "secret1");

        // The session token the server issued is stored under "token".
        String token = new ConfigDataSource(app).getConfigByKey("token");
        assertEquals("ann@example.org", server.sessions.get(token).email);
        assertEquals(server.users.get("ann@example.org").id, new ConfigDataSource(app).getConfigByKey("user_id"));
        assertEquals(ListButtonActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A launcher start with a stored token goes straight to the list and closes the intro.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, IntroActivity.class);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        assertEquals(ListButtonActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aWrongPasswordKeepsNoSessionAndSaysSo() {
        server.addUser("ann@example.org", "secret1");
        SignInActivity activity = press(R.id.activity_sign_in_button_sign_in, "ann@example.org", "secret2");

        // A failed sign-in stores no token and opens no screen.
        assertNull(new ConfigDataSource(app).getConfigByKey("token"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.dialog_error_email_password_content_text_view_content), dialogText());
    }

    @Test
    public void signUpMakesTheAccountAndSignsIn() {
        press(R.id.activity_sign_in_button_sign_up, "new@example.org", "secret1");

        String token = new ConfigDataSource(app).getConfigByKey("token");
        assertEquals("new@example.org", server.sessions.get(token).email);
        assertEquals("secret1", server.users.get("new@example.org").password);
    }

    @Test
    public void resetPasswordMailsAKnownAddressOnly() {
        server.addUser("ann@example.org", "secret1");
        // Resetting uses the email only. The password field is left empty.
        press(R.id.activity_sign_in_button_forgot_password, "ann@example.org", "");
        assertEquals(app.getString(R.string.dialog_sent_email_reset_password_content_text_view_content), dialogText());

        press(R.id.activity_sign_in_button_forgot_password, "bob@example.org", "");
        assertEquals(app.getString(R.string.dialog_error_email_reset_password_content_text_view_content), dialogText());
        // Only the known address got mail.
        assertEquals(1, server.resetMails.size());
    }

    @Test
    public void signOutEndsTheSessionAtTheServer() {
        server.addUser("ann@example.org", "secret1");
        String token = signIn("ann@example.org");

        // Signing out removes the server session but keeps the account.
        new LoginUtils(app).logoutUser(token);
        runServices();

        assertFalse(server.sessions.containsKey(token));
        assertTrue(server.users.containsKey("ann@example.org"));
    }
}
