package com.evlaria.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's resources load as the app loads them: R from aapt, values from resources.ap_. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesComeFromTheAaptBuild() {
        Context context = RuntimeEnvironment.getApplication();
        Resources resources = context.getResources();

        // YoIFTutorialActivity plays these two videos by number, not by R
        assertEquals(2131099651, resources.getIdentifier("tutorial_if", "raw", "com.evlaria.link"));
        assertEquals(2131099653, resources.getIdentifier("tutorial_yo", "raw", "com.evlaria.link"));
        // Opening the resource shows that the number reaches packaged data, not just a name in R.
        assertNotNull(resources.openRawResource(2131099653));
    }
}
