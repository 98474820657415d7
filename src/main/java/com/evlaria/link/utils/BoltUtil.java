package com.evlaria.link.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.ui.LinkApplication;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class BoltUtil {
    private static final String TAG = BoltUtil.class.getSimpleName();

    private static final String USED_GROUP_IDS = "usedGroupIds";
    private static Set<String> mUsedGroupIds = new HashSet<>();

    private static SharedPreferences getSharedPreference(Context context) {
        // The file name and the key inside it are both USED_GROUP_IDS.
        return context.getSharedPreferences(USED_GROUP_IDS, Context.MODE_PRIVATE);
    }

    private static void write(Context context) {
        SharedPreferences preferences = getSharedPreference(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(USED_GROUP_IDS, mUsedGroupIds);
        editor.apply();
    }

    private static void read(Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        // copy, since the set returned by SharedPreferences must not be modified
        mUsedGroupIds = new HashSet<>(preferences.getStringSet(USED_GROUP_IDS, new HashSet<String>()));
    }

    public static void addGroupId(Context context, int groupId) {
        // The set is reloaded before every change so the in-memory copy never overwrites newer
        // stored ids.
        read(context);

        mUsedGroupIds.add(String.valueOf(groupId));
        write(context);
    }

    public static void removeGroupId(Context context, int groupId) {
        read(context);

        mUsedGroupIds.remove(String.valueOf(groupId));
        write(context);
    }

    /**
     * Get random unused groupId from 1-125, or 127 when 125 or more ids are used
     *
     * @return groupId unused
     */
    public static int generateGroupId(Context context) {
        read(context);

        // Candidates are 1 to 125, so 125 used ids already leave no free value, and the loop
        // below is only entered while fewer ids are stored.
        if (mUsedGroupIds.size() >= 125) {
            return 127;
        }

        int groupId;
        Random random = new Random();
        do {
            // nextInt(126) yields 0 to 125, and 0 is rejected by the loop condition.
            groupId = random.nextInt(126);
        } while (mUsedGroupIds.contains(String.valueOf(groupId)) || groupId <= 0);

        // The id is reserved and stored immediately so the next call cannot hand it out again.
        mUsedGroupIds.add(String.valueOf(groupId));
        write(context);

        return groupId;
    }

    /**
     * Get firmware data
     *
     * @return byte array contains firmware data or null if don't have firmware
     */
    public static byte[] getFirmwareData() {
        byte[] data = null;

        Firmware firmware = new FirmwaresDataSource(LinkApplication.getContext()).getFirmwareByModel("leo");

        if (firmware != null) {
            // Only the base name of the version string is used, so any path in it cannot point
            // outside the files directory.
            String filePath = LinkApplication.getContext().getFilesDir() + "/" + FilenameUtils.getName(firmware.getVersionNum());
            Log.d(TAG, "Reading file " + filePath);

            try {
                InputStream is = new FileInputStream(filePath);
                data = IOUtils.toByteArray(is);
            } catch (FileNotFoundException e) {
                // A missing file means the firmware is not downloaded yet, and null is returned.
                Log.d(TAG, "Firmware not found, wait for downloading");
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".getFirmwareData - e=" + e);
            }
        }

        return data;
    }
}
