/*
 * Keeps an in-memory list of button gallery entries mirrored to a config store under the key
 * "button_gallery_list". The single instance loads the list when first created; lookups search it
 * by app id, and updateAppInfo replaces or adds an entry, then writes the whole list back as a
 * JSON object whose "data" array holds one object per entry, the shape load parses.
 */
package com.evlaria.link.manager;

import android.content.Context;
import android.util.Log;

import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.entities.ButtonGallery;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonGalleryManager {
    public static final String TAG = ButtonGalleryManager.class.getSimpleName();
    private static volatile ButtonGalleryManager sInstance;

    private List<ButtonGallery> mButtonGalleries = new ArrayList<>();
    @DebugLog
    private ButtonGalleryManager(Context context) {
        load(context);
    }

    /**
     * Double-checked locking on the volatile field creates one instance; the context is used only
     * by the call that creates it, and later callers' contexts are ignored.
     */
    public static ButtonGalleryManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ButtonGalleryManager.class) {
                if (sInstance == null) {
                    sInstance = new ButtonGalleryManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the backing list itself, so holders see later load and update changes.
     */
    public List<ButtonGallery> getButtonGalleries() {
        return mButtonGalleries;
    }

    @DebugLog
    public void load(Context context) {
        // Clearing first means a missing or empty stored value leaves the list empty instead of
        // keeping old entries.
        mButtonGalleries.clear();
        ConfigDataSource dataSource = new ConfigDataSource(context);
        String data = dataSource.getConfigByKey("button_gallery_list");
        Log.d(TAG,""+data);
        if (data == null || data.isEmpty()) {
            return;
        }
        // A parse error stops the loop but keeps the entries already added; entries for which
        // ButtonGallery.objectFromJson returns null are skipped.
        try {
            JSONObject jsonObj  = new JSONObject(data);
            JSONArray arrayData = jsonObj.getJSONArray("data");
            for (int i = 0; i < arrayData.length(); i++) {
                JSONObject jsonInside = arrayData.getJSONObject(i);
                ButtonGallery buttonGallery = ButtonGallery.objectFromJson(jsonInside);
                if (buttonGallery != null) {
                    mButtonGalleries.add(buttonGallery);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ButtonGallery getButtonGalleryByAppId(int appId) {
        // An appId of 0 never matches; otherwise the first entry with that id is returned, or null
        // if none has it.
        if (appId == 0 || mButtonGalleries == null) {
            return null;
        }
        for (ButtonGallery b : mButtonGalleries) {
            if (b.getAppId() == appId) {
                return b;
            }
        }
        return null;
    }

    public void updateAppInfo(Context context, int appId, ButtonGallery buttonGallery) {
        boolean existed = false;
        // Replaces the first entry with the same id in place, keeping list order; if none matches,
        // the new entry is appended.
        for (int i = 0; i < mButtonGalleries.size(); i++) {
            ButtonGallery b = mButtonGalleries.get(i);
            if (b.getAppId() == appId) {
                mButtonGalleries.set(i, buttonGallery);
                existed = true;
                break;
            }
        }

        if (!existed) {
            mButtonGalleries.add(buttonGallery);
        }

        try {
            JSONArray data = new JSONArray();
            for (ButtonGallery obj : mButtonGalleries) {
                // An entry whose JSON string fails to parse is left out of the stored copy but
                // stays in memory until the next load.
                try {
                    JSONObject jsonObj = new JSONObject(obj.getJsonString());
                    data.put(jsonObj);
                }catch (Exception e) {
                    // skip entries that are not valid JSON
                }
            }
            JSONObject object = new JSONObject();
            object.put("data", data);
            new ConfigDataSource(context);
            ConfigDataSource.update("button_gallery_list", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
