package com.evlaria.link.entities;

import android.graphics.Color;

import com.evlaria.link.enums.Gesture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * A third-party app of the button gallery, as the gallery host gives it:
 * {appId, appName, packageName, logoUrl, description, themeColor ("#RRGGBB"),
 * mappings: [{gesture (Gesture ordinal), description}]}. Serializable because the responses that
 * hold it are broadcast.
 */
public class ButtonGallery implements Serializable {
    private static final long serialVersionUID = 1L;

    private int appId;
    private String appName;
    private String packageName;
    private String logoUrl;
    private String desc;
    private int themeColor;
    private String mappingsString;
    private String jsonString;
    /**
     * EnumMap keeps the gestures in declaration order and is itself Serializable.
     */
    private final EnumMap<Gesture, String> gestureDescMap = new EnumMap<>(Gesture.class);

    /**
     * Returns null when the object has no appId or a field has the wrong form.
     */
    public static ButtonGallery objectFromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            ButtonGallery gallery = new ButtonGallery();
            // This is the only required field; getInt throws when appId is missing or not a
            // number. The other strings default to "".
            gallery.appId = json.getInt("appId");
            gallery.appName = json.optString("appName");
            gallery.packageName = json.optString("packageName");
            gallery.logoUrl = json.optString("logoUrl");
            gallery.desc = json.optString("description");
            String color = json.optString("themeColor");
            // An empty colour gives black; a colour parseColor cannot read throws, and the whole
            // entry becomes null.
            gallery.themeColor = color.isEmpty() ? Color.BLACK : Color.parseColor(color);
            JSONArray mappings = json.optJSONArray("mappings");
            // A missing array is stored as "[]", so mappingsString is never null on a returned
            // entry.
            if (mappings == null) {
                mappings = new JSONArray();
            }
            for (int i = 0; i < mappings.length(); i++) {
                JSONObject mapping = mappings.getJSONObject(i);
                // When a gesture repeats, the later description replaces the earlier one.
                gallery.gestureDescMap.put(Gesture.fromInt(mapping.getInt("gesture")), mapping.optString("description"));
            }
            gallery.mappingsString = mappings.toString();
            gallery.jsonString = json.toString();
            return gallery;
        } catch (Exception e) {
            return null;
        }
    }

    public int getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDesc() {
        return desc;
    }

    public int getThemeColor() {
        return themeColor;
    }

    /**
     * The description of each gesture the app uses.
     */
    public Map<Gesture, String> getGestureDescMap() {
        // This is the live map, so changes made by the caller change this entry.
        return gestureDescMap;
    }

    /**
     * The JSON this gallery entry was read from; objectFromJson reads it back.
     */
    public String getJsonString() {
        return jsonString;
    }

    /**
     * The mappings array as JSON text, as it is handed to the third-party app.
     */
    public String getMappingsString() {
        return mappingsString;
    }
}
