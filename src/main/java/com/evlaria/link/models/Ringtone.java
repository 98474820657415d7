package com.evlaria.link.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sound of assets/ringtones, e.g. name "Callisto" and extension "mp3", with the gesture and
 * button it is mapped to (the columns of RingtoneDataSource). A "ring my phone" mapping keeps it
 * in its extra_info as {name, extension, gesture, serialNumber}.
 */
public class Ringtone {
    private String name;
    private String extension;
    private int gesture;
    private String serialNumber;

    public Ringtone(String name, String extension, int gesture, String serialNumber) {
        this.name = name;
        this.extension = extension;
        this.gesture = gesture;
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The extra_info of a "ring my phone" mapping; fromJsonString reads it back.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            obj.put("extension", extension);
            obj.put("gesture", gesture);
            obj.put("serialNumber", serialNumber);
        } catch (JSONException e) {
            // put only throws for non-finite numbers
        }
        return obj.toString();
    }

    /**
     * Returns null when the text is not such a JSON object; an absent extension is "mp3".
     */
    public static Ringtone fromJsonString(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            // name has no default, so a missing name gives null, which SoundManager plays as
            // Callisto. A missing gesture gives 0 (Gesture.NONE); a missing serialNumber gives an
            // empty string.
            return new Ringtone(obj.optString("name", null), obj.optString("extension", "mp3"),
                    obj.optInt("gesture"), obj.optString("serialNumber"));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
