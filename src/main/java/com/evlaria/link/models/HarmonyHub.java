/*
 * A plain holder for one Harmony hub: its id, its name and the list of activities it offers.
 */
package com.evlaria.link.models;

import java.util.ArrayList;
import java.util.List;

public class HarmonyHub {
    private String id;
    private String name;
    private List<HarmonyActivityHub> listHarmonyActivity;

    public HarmonyHub() {
        this.id = "";
        this.name = "";
        // The list starts empty rather than null, so callers can add to it straight away.
        listHarmonyActivity = new ArrayList<>();
    }

    public HarmonyHub(String id, String name) {
        this.id = id;
        this.name = name;
        listHarmonyActivity = new ArrayList<>();
    }

    public void setID(String mID) {
        this.id = mID;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Stores the given list itself, so later changes to that list, or to the one
     * getListHarmonyActivity returns, change this hub's list.
     */
    public void setListHarmonyActivity(List<HarmonyActivityHub> listHarmonyActivity) {
        this.listHarmonyActivity = listHarmonyActivity;
    }

    public List<HarmonyActivityHub> getListHarmonyActivity() {
        return this.listHarmonyActivity;
    }
}
