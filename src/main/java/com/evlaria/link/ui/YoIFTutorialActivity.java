/*
 * Builds a two-page tutorial pager. onCreate reads a tutorial kind and a gesture from the
 * launching intent and turns the gesture into a title-cased header. It then picks the Yo or IFTTT
 * wording and a bundled video URI for a play page, which sits ahead of an error page. All the work
 * happens in onCreate, and capitalizeFully only normalises the header before it is joined with the
 * tutorial text.
 */
package com.evlaria.link.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ViewPagerAdapter;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.fragments.intro.yo.YoTutorialErrorFragment;
import com.evlaria.link.fragments.intro.yo.YoTutorialPlayFragment;

/**
 *
 * Activity that display yo if tutorial
 * which is viewpager having two fragments
 *
 * first fragment display play tutorial videos
 * second fragment display error
 *
 */

public class YoIFTutorialActivity extends ActionBarActivity {

    private static final String TAG = "YoIFTutorialActivity";

    /**
     * Intent extra key for the tutorial kind, read with getInt and compared against TUTORIAL_YO
     * below.
     */
    public static final String YO_IF_TUTORIAL = "yo_if_tutorial";
    public static final int TUTORIAL_YO = 0; // show Yo tutorial
    public static final int TUTORIAL_IF = 1; // show IFTTT tutorial

    private ViewPager vpYoIFTutorial; // view pager

    private YoTutorialErrorFragment yoTutorialErrorFragment; // error fragment
    private YoTutorialPlayFragment yoTutorialPlayFragment; // play fragment

    private ViewPagerAdapter adapterOfViewPager; // view pager adapter

    private Gesture gesture; // gesture used to build the header
    private String header; // title of fragment
    private String pathVideo; // path of video
    private int numTutorial; // either Yo or IF tutorial

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_yo_if_tutorial);

        // -1 marks a missing extra. Any value other than TUTORIAL_YO, including this -1 when the
        // intent has no extras at all, falls to the IFTTT branch.
        numTutorial = -1;

        // get yo if tutorial from intent
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is absent, so extras without this key select
            // TUTORIAL_YO rather than the -1 set above.
            numTutorial = bundle.getInt(YO_IF_TUTORIAL);

            gesture = (Gesture)bundle.getSerializable("gesture");
        }

        // get title of fragment for different gesture
        header = "";
        // A null gesture (no extras, or no "gesture" key) is treated as SINGLE_PRESS, so the
        // switch never dereferences null.
        switch (gesture != null ? gesture : Gesture.SINGLE_PRESS) {
            case SINGLE_PRESS:
                header = getResources().getString(R.string.activity_change_command_title_single_press);
                break;
            case DOUBLE_PRESS:
                header = getResources().getString(R.string.activity_change_command_title_double_press);
                break;
            case TRIPLE_PRESS:
                header = getResources().getString(R.string.activity_change_command_title_triple_press);
                break;
            case LONG_PRESS:
                header = getResources().getString(R.string.activity_change_command_title_long_press);
                break;
            default:
                header = getResources().getString(R.string.activity_change_command_title_single_press); // default value
                break;
        }
        Log.d(TAG, "onCreate: Header: " + header);
        // Normalises the resource text before it is joined with the tutorial text, e.g. "dOUBLE
        // press" becomes "Double Press".
        header = capitalizeFully(header);

        if (numTutorial == TUTORIAL_YO) {
            // show "Send a Yo"
            header = header + " " + getResources().getString(R.string.fragment_yo_if_tutorial_send_a_yo_content);
            // display title and Yo video
            pathVideo = "android.resource://" + getPackageName() + "/2131099653";
            // The play page receives three values: the tutorial title string, the composed header
            // and the video URI.
            yoTutorialPlayFragment = YoTutorialPlayFragment.newInstance(getResources().getString(R.string.fragment_yo_if_tutorial_send_a_yo), header, pathVideo);
        } else {
            // For IFTTT the header is not appended but passed as a format argument, with a
            // trailing space, into the tutorial resource string.
            header = getResources().getString(R.string.fragment_yo_if_tutorial_control_if_content, header + " ");
            pathVideo = "android.resource://" + getPackageName() + "/2131099651";
            yoTutorialPlayFragment = YoTutorialPlayFragment.newInstance(getResources().getString(R.string.fragment_yo_if_tutorial_control_if), header, pathVideo);
        }
        yoTutorialErrorFragment = new YoTutorialErrorFragment();

        vpYoIFTutorial = (ViewPager)findViewById(R.id.activity_yo_if_tutorial_view_pager);

        adapterOfViewPager = new ViewPagerAdapter(getSupportFragmentManager());
        // add fragment
        adapterOfViewPager.addFragment(yoTutorialPlayFragment);
        // Insertion order sets the page order: the play page is page 0 and the error page is page
        // 1.
        adapterOfViewPager.addFragment(yoTutorialErrorFragment);

        vpYoIFTutorial.setAdapter(adapterOfViewPager);
    }

    /**
     * Lowercases the whole string, then title-cases the first character of each run that follows
     * whitespace; whitespace itself is kept as is. Strings shorter than 2 characters are returned
     * untouched, so "a" stays "a" while "ab" becomes "Ab".
     */
    private String capitalizeFully(String str) {

        if (str.length() < 2) {
            return str;
        }

        String lowerCaseStr = str.toLowerCase();
        char[] chars = lowerCaseStr.toCharArray();
        // Starting at true capitalises the first non-whitespace character even when the string
        // begins with spaces, e.g. " single press" becomes " Single Press".
        boolean found = true;
        for (int i = 0; i < chars.length; i++) {
            char  c = chars[i];

            if (Character.isWhitespace(c)) {
                found = true;
            } else if (found) {
                chars[i] = Character.toTitleCase(c);
                found = false;
            }
        }

        str = new String(chars);

        return str;

    }

}
