/*
 * Reads and writes text files in the app's private named directories and its cache directory,
 * building each path from the context held by AppContext. Every method fetches that context first;
 * when it is absent, no file work happens and the method returns false or null.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;

import java.io.File;

public class AppFileStore {
    public static boolean writeToAppDir(String content, String dirname, String filename) {
        boolean result = false;
        Context appContext = AppContext.getApplicationContext();
        if (appContext != null) {
            // getDir creates the directory if it is missing.
            result = FileUtils.writeToFile(content, new File(appContext.getDir(dirname, Context.MODE_PRIVATE), filename));
        }
        return result;
    }

    /**
     * getDir creates the named directory if it is missing, so a name never used before lists as an
     * empty directory.
     */
    public static File[] listAppDir(String dirname) {
        Context appContext = AppContext.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        return appContext.getDir(dirname, Context.MODE_PRIVATE).listFiles();
    }

    public static boolean writeToCacheDir(String content, String filename) {
        Context appContext = AppContext.getApplicationContext();
        if (appContext == null) {
            return false;
        }
        return FileUtils.writeToFile(content, new File(appContext.getCacheDir(), filename));
    }

    public static String readFromCacheDir(String filename) {
        Context appContext = AppContext.getApplicationContext();
        if (appContext == null) {
            return null;
        }
        return FileUtils.readFromFile(new File(appContext.getCacheDir(), filename));
    }
}
