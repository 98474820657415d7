/*
 * Static helpers that read app-level data through the Context they are given: details and presence
 * of installed packages from PackageManager, a build suffix from a raw resource, and ringtone and
 * supported-app lists from assets. A reveal animator with a pre-Lollipop fallback is also built
 * here. The methods share no state, and each one handles its own lookup or read failure.
 */
package com.evlaria.link.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.ViewAnimationUtils;

import com.evlaria.link.R;
import com.evlaria.link.customs.ClipRevealFrame;
import com.evlaria.link.models.AppInfo;
import com.evlaria.link.models.PInfo;
import com.evlaria.link.models.Ringtone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParserException;

public class AppUtil {

    /**
     * Returns the label, package name, version name, version code and icon of an installed
     * package, or null when PackageManager cannot find it.
     */
    public static PInfo getAppInfo(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        PInfo newInfo;
        try {
            PackageInfo p = pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            newInfo = new PInfo();
            newInfo.setAppname(p.applicationInfo.loadLabel(pm).toString());
            newInfo.setPname(p.packageName);
            newInfo.setVersionName(p.versionName);
            newInfo.setVersionCode(p.versionCode);
            newInfo.setIcon(p.applicationInfo.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            newInfo = null;
        }
        return newInfo;
    }

    /**
     * On API 21 and up this uses the platform circular reveal; on older versions ObjectAnimator
     * drives the view's ClipRadius property by name around the given centre. Both paths last 1300
     * ms.
     */
    public static Animator createCheckoutRevealAnimator(final ClipRevealFrame view, int centerX, int centerY,
                                                        float startRadius, float endRadius) {
        Animator reveal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            reveal = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        } else {
            // Clipping is switched on only for the animation and turned off again in
            // onAnimationEnd.
            view.setClipOutLines(true);
            view.setClipCenter(centerX, centerY);
            reveal = ObjectAnimator.ofFloat(view, "ClipRadius", startRadius, endRadius);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setClipOutLines(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
        reveal.setDuration(1300);
        return reveal;
    }

    public static String getBuildVersion(Context context) {
        String buildVersion = "";
        // getIdentifier returns 0 when no raw resource named version exists, which keeps
        // openRawResource from being called for a missing file.
        int resId = context.getResources().getIdentifier("version", "raw", context.getPackageName());
        if (resId != 0) {
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(context.getResources().openRawResource(R.raw.version));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                // Only the first line is read: a file whose first line is 42 gives ".42", while a
                // missing resource, an empty file or a read error gives an empty string.
                String line = bufferedReader.readLine();
                if (line != null) {
                    buildVersion = "." + line;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return buildVersion;
    }

    /**
     * Lists the ringtones folder of the assets; an IOException returns null rather than an empty
     * list.
     */
    public static List<Ringtone> getListRingtoneFromAsset(Context context) {
        List<Ringtone> data = new ArrayList<>();
        try {
            String[] ringtoneAsset = context.getAssets().list("ringtones");
            for (String ringtoneName : ringtoneAsset) {
                // Splits each file name, so Callisto.mp3 becomes name Callisto with extension mp3.
                Ringtone ringtone = new Ringtone(FilenameUtils.getBaseName(ringtoneName),
                        FilenameUtils.getExtension(ringtoneName), -1, "");
                // Callisto is inserted at index 0, so it comes first and the rest keep the listing
                // order.
                if (ringtone.getName().equals("Callisto")) {
                    data.add(0, ringtone);
                } else {
                    data.add(ringtone);
                }
            }
        } catch (IOException e) {
            Log.d("AppUtil", "Error when read asset file");
            data = null;
        }
        return data;
    }

    /**
     * Parses apps.xml with AppInfoParser; the finally block turns a missing file, a parse error or
     * a null result into an empty list, so callers never get null.
     */
    public static List<AppInfo> getListSupportedAppsFromAsset(Context context) {
        List<AppInfo> listApps = null;
        try {
            InputStream inputStream = context.getAssets().open("apps.xml");
            AppInfoParser parser = new AppInfoParser();
            listApps = parser.parse(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (listApps == null) {
                listApps = new ArrayList<>();
            }
        }

        return listApps;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;

        try {
            // Only whether the lookup succeeds matters; NameNotFoundException means the package is
            // absent.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }
}
