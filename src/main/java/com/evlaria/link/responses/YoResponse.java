/*
 * Parses replies to three Yo requests, chosen by the inherited command field, and stores outcome
 * codes 0 to 5 in code; the base parse is never called. Login yields a token, get-contacts fills a
 * list, and send-message only checks for success. The getters expose these results after parse has
 * run.
 */
package com.evlaria.link.responses;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoResponse extends ButtonApiResponse {
    private final static String TAG = "YoResponse";
    public final static int YO_LOGIN_ERROR = 0;
    public final static int YO_LOGIN_SUCCESS = 1;
    public final static int YO_GET_CONTACTS_ERROR = 2;
    public final static int YO_GET_CONTACTS_SUCCESS = 3;
    public final static int YO_SEND_MESSAGE_ERROR = 4;
    public final static int YO_SEND_MESSAGE_SUCCESS = 5;

    private String yoToken;
    private ArrayList<String> contactList;

    public YoResponse(){
        // -1 marks no outcome yet; it survives parse when command is none of the three handled
        // cases.
        this.code = -1;
        this.yoToken = "";
        this.contactList = new ArrayList<String>();
    }

    @Override
    public void parse(JSONObject json) {
        switch (command) {
            case YO_LOGIN: {
                if (json.has("error")) {
                    Log.d(TAG, "parse: YO_LOGIN: parse error");
                    this.code = YO_LOGIN_ERROR;
                    break;
                }
                try {
                    // get(...).toString() accepts a token sent as either a string or a number; a
                    // missing "tok" throws and gives YO_LOGIN_ERROR.
                    this.yoToken = json.get("tok").toString();
                    Log.d(TAG, "parse: YO_LOGIN: parse token: " + this.yoToken);
                    this.code = YO_LOGIN_SUCCESS;
                } catch (JSONException e) {
                    Log.d(TAG, "parse: YO_LOGIN: parse get Token fail");
                    e.printStackTrace();
                    this.code = YO_LOGIN_ERROR;
                }
                break;
            }
            case YO_GET_CONTACTS: {
                try {
                    JSONArray tmpContactList = (JSONArray) json.get("contacts");
                    // Cleared only after "contacts" was found, so a missing array leaves the old
                    // list intact; a bad element midway leaves it partly filled, with code
                    // YO_GET_CONTACTS_ERROR.
                    contactList.clear();
                    for (int i = 0; i < tmpContactList.length(); i++) {
                        contactList.add(tmpContactList.getString(i));
                    }
                    Log.d(TAG, "parse: YO_GET_CONTACTS: parse contacts: " + json.toString());
                    this.code = YO_GET_CONTACTS_SUCCESS;
                } catch (JSONException e) {
                    Log.d(TAG, "parse: YO_GET_CONTACTS: parse get contacts fail");
                    e.printStackTrace();
                    this.code = YO_GET_CONTACTS_ERROR;
                }
                break;
            }
            case YO_SEND_MESSAGE: {
                // Only the presence of "success" counts; its value is not read.
                if (json.has("success")) {
                    Log.d(TAG, "parse: YO_SEND_MESSAGE: parse send YO success");
                    this.code = YO_SEND_MESSAGE_SUCCESS;
                } else {
                    Log.d(TAG, "parse: YO_SEND_MESSAGE: parse send YO fail");
                    this.code = YO_SEND_MESSAGE_ERROR;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public int getCode() {
        return this.code;
    }

    public String getYoToken() {
        return yoToken;
    }

    /**
     * Returns the live list that parse clears and refills, not a copy.
     */
    public ArrayList<String> getContactList() {
        return contactList;
    }
}
