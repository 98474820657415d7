/*
 * Shows a one-screen tutorial for the mode named in the "mode" extra and returns RESULT_OK whether
 * the user taps the got-it button or presses back.
 */
package com.evlaria.link.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;

public class TutorialSingleModeActivity extends AppCompatActivity {

    private RelativeLayout rlMode;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_single_mode);

        rlMode = (RelativeLayout) findViewById(R.id.rl_tutorial_mode);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mode = bundle.getString("mode");
        }
        TypefaceTextView tvDescription = (TypefaceTextView)findViewById(R.id.tv_description);
        // The two strings are joined with a newline into one description.
        String strDescription = getResources().getString(R.string.we_have_changed)
                +"\n"+getResources().getString(R.string.now_you_can_always_n_detail_view);
        tvDescription.setText(strDescription);

        // A null mode becomes an empty string so the string switch does not throw; it and any
        // unknown mode keep the layout's own background.
        switch (mode == null ? "" : mode) {
            case "tutorial_mode_bolt":
                rlMode.setBackground(getResources().getDrawable(R.drawable.bg_tutorial_mode_bolt));
                break;
            case "tutorial_mode_music":
                rlMode.setBackground(getResources().getDrawable(R.drawable.bg_tutorial_mode_music));
                break;
            case "tutorial_mode_preso":
                rlMode.setBackground(getResources().getDrawable(R.drawable.bg_tutorial_mode_preso));
                break;
            case "tutorial_mode_selfie":
                rlMode.setBackground(getResources().getDrawable(R.drawable.bg_tutorial_mode_selfie));
                break;
            default:
                break;
        }
        findViewById(R.id.rl_bt_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller sees the same RESULT_OK here as from the back key.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
