/*
 * Asks a firmware service for the latest firmware of a device model with a GET and parses the
 * reply with LatestFirmwareResponse. The model comes from the device_model bundle entry and goes
 * into a deviceModel query parameter on a different host and path from GetLatestFwRequest.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LatestFirmwareResponse;

import org.apache.http.client.methods.HttpGet;

public class GetLatestBoltFwRequest extends BaseAPIRequest {
    private static final String TAG = GetLatestBoltFwRequest.class.getSimpleName();
    public GetLatestBoltFwRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LatestFirmwareResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            String deviceModel = this.data.getString("device_model");
            // Not URL-encoded; a missing device_model appears as null in the URL.
            String uri = String.format("https://home.acme.example/shine/v8/shine_firmwares/get_latest?deviceModel=%s", new Object[]{deviceModel});
            this.httpUriRequest = new HttpGet(uri);
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        // This api_key value differs from the one used by the button-service requests.
        this.httpUriRequest.addHeader("api_key", "SHINE_API_KEY_PLACEHOLDER");
    }
}
