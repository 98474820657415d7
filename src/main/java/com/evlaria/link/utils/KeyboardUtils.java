package com.evlaria.link.utils;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the current hardware-keyboard state to decide whether the soft keyboard should be treated
 * as disabled.
 */
public class KeyboardUtils
{
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Shared static field, overwritten on each call.
     */
    private static Configuration mConfiguration;

    public static boolean isSoftKeyboardDisable(Context context){
        mConfiguration = context.getResources().getConfiguration();

        // A hardware keyboard that is exposed, or whose state is undefined, counts as disabling the soft keyboard
        return mConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                || mConfiguration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
    }
}
