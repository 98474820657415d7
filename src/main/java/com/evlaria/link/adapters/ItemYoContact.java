/*
 * Holds one contact name and whether it is checked, as a mutable pair with getters and setters.
 */
package com.evlaria.link.adapters;

import org.json.JSONObject;

public class ItemYoContact {
    private String nameContact;
    private boolean isCheckContact;

    /**
     * Stores both values as given with no check, so a null name is kept and returned as null.
     */
    public ItemYoContact(String nameContact, boolean isCheckContact) {
        this.nameContact = nameContact;
        this.isCheckContact = isCheckContact;
    }

    public String getNameContact() {
        return nameContact;
    }

    public void setNameContact(String mNameContact) {
        this.nameContact = mNameContact;
    }

    public boolean isCheckContact() {
        return isCheckContact;
    }

    public void setCheckContact(boolean isCheckContact) {
        this.isCheckContact = isCheckContact;
    }

    public static void getListContactFromJson(JSONObject jsonObject) {

    }
}
