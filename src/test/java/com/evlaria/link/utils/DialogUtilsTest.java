package com.evlaria.link.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's alerts show their message in the app's text colour. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void anAlertShowsItsMessageInTheAppsTextColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the dialog is built, so the dialog picks up AppTheme's colours
        // through this activity.
        activity.setTheme(R.style.AppTheme);

        DialogUtils.dialogErrorNetwork(activity);

        // The cast holds only if the last dialog shown is a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getResources().getColor(R.color.black_54),
                dialog.getContentView().getCurrentTextColor());
    }
}
