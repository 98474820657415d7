/*
 * Reads hub id, activity id and hub token from the bundle, then issues a GET for that hub's state.
 * All three values are also handed to the HarmonyResponse, and the stored token becomes the
 * Authorization header. The fields must be set before initHttpUriRequest runs, since the URL is
 * built from hubID.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.HarmonyResponse;

import org.apache.http.client.methods.HttpGet;

public class HarmonySendToServerRequest extends BaseAPIRequest {

    private static final String TAG = HarmonySendToServerRequest.class.getSimpleName();
    private String hubID;
    private String activityID;
    private String harmonyToken;

    public HarmonySendToServerRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);

        Log.d(TAG, "HarmonySendToServerRequest");

        this.hubID = this.data.getString("hubId");
        this.activityID = this.data.getString("activityId");

        // Kept in a field so buildHeader can reuse it, unlike HarmonyFetchHubsRequest, which
        // rereads the bundle.
        this.harmonyToken = this.data.getString("Authorization");

        this.buttonApiResponse = new HarmonyResponse(harmonyToken, hubID, activityID);

        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {

            // A null hubId becomes the text null in the path; activityID plays no part in this
            // URL.
            final String strUrl = "https://home.myharmony.com/cloudapi/hub/" + this.hubID + "/state";
            this.httpUriRequest = new HttpGet(strUrl);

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
