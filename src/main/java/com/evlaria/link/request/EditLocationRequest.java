/*
 * Builds a POST that sends a button's edited details: its serial number plus, when present in the
 * input bundle, its last known location, last connection time and extra info. The constructor
 * reads the serial number, creates an EditLocationResponse keyed by it and only then assembles the
 * request, because initHttpUriRequest reads serialNum. buildHeader adds a fixed api_key on top of
 * the base headers.
 */
package com.evlaria.link.request;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.EditLocationResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class EditLocationRequest extends BaseAPIRequest {
    private static final String TAG = EditLocationRequest.class.getSimpleName();
    private String serialNum;
    private String uri;

    public EditLocationRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // A missing serial_number entry gives null here, and putting null into the JSON body
        // removes that key.
        this.serialNum = data.getString("serial_number");
        this.buttonApiResponse = new EditLocationResponse(this.serialNum);
        this.uri = "https://link.acme.example/flash-button/v1/button/edit";
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            JSONObject button = new JSONObject();
            button.put("serial_number", this.serialNum);
            // The location is optional; without it the whole last_location object is left out of
            // the body.
            Location latestLocation = (Location) this.data.getParcelable("last_location");
            if (latestLocation != null) {
                JSONObject last_location = new JSONObject();
                last_location.put("lat", latestLocation.getLatitude());
                last_location.put("lon", latestLocation.getLongitude());
                // getTime is the fix time in milliseconds since the epoch, sent as
                // client_created_at.
                last_location.put("client_created_at", latestLocation.getTime());
                button.put("last_location", last_location);
            }
            if (this.data.containsKey("last_time_connected")) {
                button.put("last_time_connected", this.data.getLong("last_time_connected"));
            }
            if (this.data.containsKey("extra_infos")) {
                // extra_infos arrives as a JSON string and is parsed so it nests as an object;
                // invalid JSON throws, is caught below and skips the assignment to httpUriRequest.
                String tmp = (String)this.data.get("extra_infos");
                JSONObject jsonData = new JSONObject(tmp);
                button.put("extra_infos", jsonData);
            }
            HttpPost httpPost = new HttpPost(this.uri);
            this.json = new JSONObject();
            // Resulting body shape: {"button": {serial_number, last_location?,
            // last_time_connected?, extra_infos?}}.
            this.json.put("button", button);
            StringEntity jsonParam = new StringEntity(this.json.toString());
            httpPost.setEntity(jsonParam);
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
    }
}
