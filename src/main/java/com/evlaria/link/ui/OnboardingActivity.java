/*
 * Shows a pager of onboarding cards for a device and chooses the cards from the "mode" extra. A
 * row of three dot views and the skip button label follow the selected page. The serial, mode,
 * activity-tracker flag and GATT state are read from the intent once in onCreate and passed into
 * the card fragments' factory methods. "music" and "selfie" get three cards (music, tracking,
 * separation alert). "activity", "preso" and "custom" get two cards (onboarding, separation
 * alert), and the third dot is hidden. The skip/done button ends the activity with RESULT_OK.
 */
package com.evlaria.link.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ViewPagerAdapter;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.fragments.intro.improvement.MusicCardFragment;
import com.evlaria.link.fragments.intro.improvement.OnboardingCardFragment;
import com.evlaria.link.fragments.intro.improvement.SeparationAlertCardFragment;
import com.evlaria.link.fragments.intro.improvement.TrackingCardFragment;

public class OnboardingActivity extends ActionBarActivity {

    private ViewPager vpOnboardingCard;
    private RelativeLayout rlButtonSkip;
    private TypefaceTextView tvButtonSkip;
    /**
     * Index of the selected page, written by the page listener and used only to repaint the dots
     * and label.
     */
    private int positionOfVP;
    private ViewPagerAdapter adapterOfViewPager;
    private View viewSlideMusic;
    private View viewSlideTracking;
    private View viewSlideSeparationAlert;
    private MusicCardFragment musicCardFragment;
    private TrackingCardFragment trackingCardFragment;
    private SeparationAlertCardFragment separationAlertCardFragment;
    private OnboardingCardFragment onboardingCardFragment;
    /**
     * Both stay null when the intent has no extras or lacks these keys.
     */
    private String mode, serial;
    private boolean isActivityTracker;
    private int gattState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_improvement);

        // Without extras, mode stays null, the tracker flag stays false and gattState stays 0.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            serial = bundle.getString("serial_number");
            mode = bundle.getString("mode");
            isActivityTracker = bundle.getBoolean("is_activity_tracker_enabled");
            gattState = bundle.getInt("gattState");
        }

        vpOnboardingCard = (ViewPager)findViewById(R.id.activity_login_link_view_pager);
        adapterOfViewPager = new ViewPagerAdapter(getSupportFragmentManager());

        tvButtonSkip = (TypefaceTextView)findViewById(R.id.activity_improvement_relative_text_view_button_skip);
        rlButtonSkip = (RelativeLayout)findViewById(R.id.activity_improvement_relative_layout_button_skip);
        // Skip and done share this one button, and either way the caller receives RESULT_OK.
        rlButtonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        viewSlideMusic = findViewById(R.id.view_fragment_music);
        viewSlideTracking = findViewById(R.id.view_fragment_tracking);
        viewSlideSeparationAlert = findViewById(R.id.view_fragment_separation_alert);

        // A null mode is mapped to an empty string so the switch does not throw. The empty string
        // matches no case, so the pager gets an adapter with no cards.
        switch (mode == null ? "" : mode) {
            case "music":
                // The same MusicCardFragment serves music and selfie. The two are told apart only
                // by the string passed in.
                musicCardFragment = MusicCardFragment.newInstance("music");
                trackingCardFragment = TrackingCardFragment.newInstance(isActivityTracker, serial);
                separationAlertCardFragment = SeparationAlertCardFragment.newInstance(serial, gattState);

                adapterOfViewPager.addFragment(musicCardFragment);
                adapterOfViewPager.addFragment(trackingCardFragment);
                adapterOfViewPager.addFragment(separationAlertCardFragment);

                break;
            case "selfie":
                musicCardFragment = MusicCardFragment.newInstance("selfie");
                trackingCardFragment = TrackingCardFragment.newInstance(isActivityTracker, serial);
                separationAlertCardFragment = SeparationAlertCardFragment.newInstance(serial, gattState);

                adapterOfViewPager.addFragment(musicCardFragment);
                adapterOfViewPager.addFragment(trackingCardFragment);
                adapterOfViewPager.addFragment(separationAlertCardFragment);

                break;
            case "activity":
            case "preso":
            case "custom":
                // In these modes the first card replaces both the music and tracking cards, so the
                // second dot stands for the separation alert card.
                onboardingCardFragment = OnboardingCardFragment.newInstance(isActivityTracker, serial);

                separationAlertCardFragment = SeparationAlertCardFragment.newInstance(serial, gattState);
                adapterOfViewPager.addFragment(onboardingCardFragment);
                adapterOfViewPager.addFragment(separationAlertCardFragment);

                // Hiding the third dot leaves two dots, matching the two cards.
                viewSlideSeparationAlert.setVisibility(View.GONE);

                break;
        }

        vpOnboardingCard.setAdapter(adapterOfViewPager);
        // A limit of 3 keeps every card alive even in the three-card modes, so each card's state
        // survives paging back and forth.
        vpOnboardingCard.setOffscreenPageLimit(3);

        // Each page change repaints the dots and the button label. The other two callbacks are
        // left empty.
        vpOnboardingCard.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                positionOfVP = position;
                setBackgroundView(positionOfVP);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

    }

    /**
     * Highlights the dot for the selected page and labels the button "skip" or "done". The label
     * turns to done on the last card, which is page 1 in the two-card modes and page 2 in the
     * three-card modes. For example, with mode "custom", swiping to page 1 selects the second dot
     * and shows done, while with mode "music" page 1 still shows skip.
     */
    private void setBackgroundView(int position) {
        switch (position) {
            case 0:
                // The two-card modes hide the third dot again on every repaint.
                if(mode.equals("activity") || mode.equals("preso") || mode.equals("custom")){
                    viewSlideMusic.setBackgroundResource(R.drawable.mystyle_view_circle_login_selected);
                    viewSlideTracking.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    viewSlideSeparationAlert.setVisibility(View.GONE);
                    tvButtonSkip.setText(getResources().getString(R.string.activity_improvement_content_button_skip));
                } else {
                    viewSlideMusic.setBackgroundResource(R.drawable.mystyle_view_circle_login_selected);
                    viewSlideTracking.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    viewSlideSeparationAlert.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    tvButtonSkip.setText(getResources().getString(R.string.activity_improvement_content_button_skip));
                }
                break;
            case 1:
                if(mode.equals("activity") || mode.equals("preso") || mode.equals("custom")){
                    viewSlideMusic.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    viewSlideTracking.setBackgroundResource(R.drawable.mystyle_view_circle_login_selected);
                    viewSlideSeparationAlert.setVisibility(View.GONE);
                    tvButtonSkip.setText(getResources().getString(R.string.activity_improvement_content_button_done));
                } else {
                    viewSlideMusic.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    viewSlideTracking.setBackgroundResource(R.drawable.mystyle_view_circle_login_selected);
                    viewSlideSeparationAlert.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                    tvButtonSkip.setText(getResources().getString(R.string.activity_improvement_content_button_skip));
                }
                break;
            // Only the three-card modes have a page 2, so this case needs no mode check.
            case 2:
                viewSlideMusic.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                viewSlideTracking.setBackgroundResource(R.drawable.mystyle_view_circle_login);
                viewSlideSeparationAlert.setBackgroundResource(R.drawable.mystyle_view_circle_login_selected);
                tvButtonSkip.setText(getResources().getString(R.string.activity_improvement_content_button_done));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_improvement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_next) {
            // The next item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
