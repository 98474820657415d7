/*
 * A plain holder for one activity offered by a Harmony hub, carrying the hub's id, the activity's
 * own id and name, and a checked flag used for selection.
 */
package com.evlaria.link.models;

public class HarmonyActivityHub {
    private String hubID;
    private String id;
    private String name;
    private boolean isCheck;

    /**
     * Starts with empty strings rather than nulls, so the getters return non-null values unless a
     * setter stores null.
     */
    public HarmonyActivityHub() {
        hubID = "";
        id = "";
        name = "";
        isCheck = false;
    }

    public HarmonyActivityHub(String hubId, String id, String name) {
        hubID = hubId;
        this.id = id;
        this.name = name;
        // Every new activity starts unchecked.
        isCheck = false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setID(String mID) {
        this.id = mID;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public String getHubID() {
        return hubID;
    }

    public void setHubID(String hubID) {
        this.hubID = hubID;
    }
}
