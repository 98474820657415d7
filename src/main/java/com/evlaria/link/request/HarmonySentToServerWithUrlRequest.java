/*
 * Sends a POST with no body to an activity URL under a hub, built from the hub id, activity id and
 * a caller-supplied suffix, all taken from the bundle. The constructor stores the ids and token
 * and passes them to a HarmonyResponse before building the request, since the URL depends on them.
 * buildHeader attaches the stored hub token as Authorization.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.HarmonyResponse;

import org.apache.http.client.methods.HttpPost;

public class HarmonySentToServerWithUrlRequest extends BaseAPIRequest {
    private static final String TAG = HarmonySentToServerWithUrlRequest.class.getSimpleName();
    private String hubID;
    private String activityID;
    private String harmonyToken;

    public HarmonySentToServerWithUrlRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        Log.d(TAG, "HarmonySentToServerWithUrlRequest");
        this.activityID = this.data.getString("activityId");

        this.hubID = this.data.getString("hubId");
        this.harmonyToken = this.data.getString("Authorization");

        this.buttonApiResponse = new HarmonyResponse(harmonyToken, hubID, activityID);

        initHttpUriRequest();
    }


    @Override
    protected void initHttpUriRequest() {
        try {
            // path suffix that selects starting or ending the activity
            final String start_end = this.data.getString("harmony_start_end");
            // Plain concatenation: hubId H1, activityId A7 and suffix /s give a path ending
            // hub/H1/activity/A7/s; a missing suffix or id appends the text null.
            final String strUrl = "https://home.myharmony.com/cloudapi/hub/" + this.hubID + "/activity/" + this.activityID + start_end;

            // No entity is set, so this POST carries only headers.
            HttpPost httpPost = new HttpPost(strUrl);
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
        this.httpUriRequest.addHeader("Authorization", this.harmonyToken);
    }
}
