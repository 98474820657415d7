/*
 * Lists all pedometers with a fixed GET and parses the reply with PedometersListDevicesResponse;
 * no bundle values are read.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.PedometersListDevicesResponse;

import org.apache.http.client.methods.HttpGet;

public class PedometersListRequest extends BaseAPIRequest {
    private static final String TAG = PedometersListRequest.class.getSimpleName();
    public PedometersListRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new PedometersListDevicesResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.httpUriRequest = new HttpGet("https://api.acme.example/shine/v8/pedometers/list_all");
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        // Sends the same api_key value as the pedometer linking-status request, added after the
        // base headers.
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
    }
}
