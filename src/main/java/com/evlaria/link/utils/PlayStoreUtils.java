package com.evlaria.link.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store app, or in the browser when no store app is there.
 */
public class PlayStoreUtils {

    public static void openMarketApp(Context context) {
        String packageName = context.getPackageName();
        try {
            // The market URI throws ActivityNotFoundException when no app handles it, and the web
            // URL is tried then.
            start(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            start(context, "http://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private static void start(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            // A start from a non-Activity context needs a new task, or the platform refuses it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
