/*
 * Fetches the latest firmware for a device model from the button service with a GET built from the
 * device_model bundle entry, handing the reply to LatestFirmwareResponse.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LatestFirmwareResponse;

import org.apache.http.client.methods.HttpGet;

public class GetLatestFwRequest extends BaseAPIRequest {
    private static final String TAG = GetLatestFwRequest.class.getSimpleName();
    public GetLatestFwRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LatestFirmwareResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            // The query parameter here is device_model, not the deviceModel used by
            // GetLatestBoltFwRequest; the value is not URL-encoded.
            this.httpUriRequest = new HttpGet(String.format("https://link.acme.example/flash-button/v1/firmware/latest/?device_model=%s", new Object[]{this.data.getString("device_model")}));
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
