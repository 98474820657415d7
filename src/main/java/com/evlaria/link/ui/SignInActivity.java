package com.evlaria.link.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evlaria.link.R;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.LoginUtils;

/**
 * E-mail sign-in, sign-up and password reset. LoginUtils sends the request, shows the server's
 * errors and, on success, opens the next screen.
 */
public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    private int appId;
    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        // 0 when the intent has no app id.
        appId = getIntent().getIntExtra(SatelliteLauncherActivity.EXTRA_APP_ID, 0);
        etEmail = (EditText) findViewById(R.id.activity_sign_in_edit_text_email);
        etPassword = (EditText) findViewById(R.id.activity_sign_in_edit_text_password);
        findViewById(R.id.activity_sign_in_button_sign_in).setOnClickListener(this);
        findViewById(R.id.activity_sign_in_button_sign_up).setOnClickListener(this);
        findViewById(R.id.activity_sign_in_button_forgot_password).setOnClickListener(this);
    }

    public int getAppId() {
        return appId;
    }

    @Override
    public void onClick(View v) {
        // The e-mail is trimmed but the password is not, so spaces in the password count.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        int id = v.getId();
        // This is checked before the all-fields rule, so a reset needs only the e-mail.
        if (id == R.id.activity_sign_in_button_forgot_password) {
            if (TextUtils.isEmpty(email)) {
                DialogUtils.dialogErrorFormatEmail(this);
            } else {
                new LoginUtils(this).sendResetPasswordMailToEmail(this, email);
            }
        } else if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            DialogUtils.dialogErrorAllInformation(this);
        } else if (id == R.id.activity_sign_in_button_sign_up) {
            new LoginUtils(this).signUpWithEmail(this, email, password);
        } else {
            // Reached by the sign-in button, the only other id this listener is set on.
            new LoginUtils(this).loginWithEmail(this, email, password);
        }
    }
}
