/*
 * Issues a parameterless GET for the full activity list from the hub cloud API and parses it with
 * a HarmonyResponse built without hub or activity ids. The hub token is passed in the bundle under
 * Authorization and attached as the Authorization header in buildHeader.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.HarmonyResponse;

import org.apache.http.client.methods.HttpGet;

public class HarmonyFetchHubsRequest  extends BaseAPIRequest {

    private static final String TAG = HarmonyFetchHubsRequest.class.getSimpleName();


    public HarmonyFetchHubsRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new HarmonyResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.httpUriRequest = new HttpGet("https://home.myharmony.com/cloudapi/activity/all");

        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");

        // Read from the bundle, not from the authToken given to the constructor; an absent entry
        // gives a null header value.
        String Harmony_Token = this.data.getString("Authorization");
        this.httpUriRequest.addHeader("Authorization", Harmony_Token);

        // Logs only whether a token was present, never its value.
        Log.d(TAG, "buildHeader - " + "Harmony_Token set=" + (Harmony_Token != null));

    }

}
