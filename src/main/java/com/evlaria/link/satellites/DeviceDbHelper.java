/*
 * Keeps per-device settings for the satellite layer. Subscription states, mappings and app tokens
 * live in one private SharedPreferences file, each stored under a key prefix followed directly by
 * the address, token or app id. Which app owns a button is held in an in-memory map. That map is
 * seeded once from the button database when the singleton is built, and after that only
 * setOwnerApp changes it.
 */
package com.evlaria.link.satellites;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceDbHelper {
    private static final String PREFERENCE_NAME = "com.evlaria.link.satellites.SatelliteStorage";
    private static final String KEY_SUBSCRIPTION = "com.evlaria.link.satellites.subscription";
    private static final String KEY_MAPPINGS = "com.evlaria.link.satellites.mappings";
    private static final String KEY_TOKEN = "com.evlaria.link.satellites.token";
    private static DeviceDbHelper sDeviceDbHelper;
    /**
     * Maps serial to owning app id; only ThirdPartyApp buttons with a nonzero app id are loaded,
     * and nothing here writes the map back to storage.
     */
    private final Map<String, Integer> mOwnerships = new HashMap<>();
    private final Context mContext;
    private SharedPreferences mSharedPreferences;

    private DeviceDbHelper(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        ButtonsDataSource ds = new ButtonsDataSource(this.mContext);
        List<Button> buttons = ds.getAllButtons();
        if(buttons != null) {
            Iterator<Button> iterator = buttons.iterator();

            while(iterator.hasNext()) {
                Button button = iterator.next();
                if(button.getAppId() != 0 && button.getMode() == ButtonType.ThirdPartyApp) {
                    mOwnerships.put(button.getSerialNum(), button.getAppId());
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls build one instance; the context from the first
     * call is kept and the contexts of later calls are ignored.
     */
    public static synchronized DeviceDbHelper getInstance(Context context) {
        if(sDeviceDbHelper == null) {
            sDeviceDbHelper = new DeviceDbHelper(context);
        }

        return sDeviceDbHelper;
    }

    @DebugLog
    public List<String> getOwnedButtons(int appId) {
        ArrayList<String> serials = new ArrayList<>();
        ButtonsDataSource ds = new ButtonsDataSource(this.mContext);
        List<Button> buttons = ds.getAllButtons();
        if (buttons != null) {
            Iterator<Button> iterator = buttons.iterator();

            while(iterator.hasNext()) {
                Button button = iterator.next();
                if(button.getMode() == ButtonType.ThirdPartyApp && button.getAppId() == appId) {
                    serials.add(button.getSerialNum());
                }
            }
        }

        return serials;
    }

    @DebugLog
    public EvlariaButtonState getSavedStatus(String address) {
        // With no saved value the state defaults to STATE_UNSUBSCRIBED's id, so unknown addresses
        // read as unsubscribed.
        int state = mSharedPreferences.getInt(KEY_SUBSCRIPTION + address, EvlariaButtonState.STATE_UNSUBSCRIBED.getId());
        return EvlariaButtonState.getValue(state);
    }

    @DebugLog
    public void setSavedStatus(String address, EvlariaButtonState status) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mSharedPreferences.edit().putInt(KEY_SUBSCRIPTION + address, status.getId()).apply();
    }

    @DebugLog
    public int getOwnerApp(String serial) {
        // 0 means no owner, matching setOwnerApp, where passing 0 removes the entry.
        return mOwnerships.containsKey(serial) ? mOwnerships.get(serial): 0;
    }

    @DebugLog
    public void setOwnerApp(String serial, int appId) {
        if (appId == 0) {
            mOwnerships.remove(serial);
        } else {
            mOwnerships.put(serial, appId);
        }
    }

    @DebugLog
    public String getMappings(String deviceToken) {
        return mSharedPreferences.getString(KEY_MAPPINGS + deviceToken, "");
    }

    @DebugLog
    public void setMappings(String deviceToken, String str) {
        // Null or empty input is ignored, so a stored mapping cannot be cleared here and
        // getMappings keeps returning it.
        if (!TextUtils.isEmpty(str)) {
            mSharedPreferences.edit().putString(KEY_MAPPINGS + deviceToken, str).apply();
        }
    }

    public String getToken(int appId) {
        return mSharedPreferences.getString(KEY_TOKEN + appId, null);
    }

    public void setToken(int appId, @Nullable String str) {
        // Null or empty input removes the key, after which getToken returns null.
        if (TextUtils.isEmpty(str)) {
            mSharedPreferences.edit().remove(KEY_TOKEN + appId).apply();
        } else {
            mSharedPreferences.edit().putString(KEY_TOKEN + appId, str).apply();
        }
    }


}
