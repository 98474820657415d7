/*
 * Queries a pedometer's linking status with a GET whose serial_number_string parameter holds the
 * serial_number bundle entry; the reply goes to LinkingStatusResponse and buildHeader adds the
 * api_key.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LinkingStatusResponse;

import org.apache.http.client.methods.HttpGet;

public class PedometersLinkingStatusRequest extends BaseAPIRequest {
    private static final String TAG = PedometersLinkingStatusRequest.class.getSimpleName();
    public PedometersLinkingStatusRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LinkingStatusResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            // Not URL-encoded; a missing serial appears as null in the query.
            String uri = String.format("https://api.acme.example/shine/v8/pedometers/device_linking_status/?serial_number_string=%s", new Object[]{this.data.getString("serial_number")});
            this.httpUriRequest = new HttpGet(uri);
            // Rebuilds the same URL for the log instead of reusing uri, so both format strings
            // must be changed together.
            Log.d(TAG, "initHttpUriRequest - uri=" + String.format("https://api.acme.example/shine/v8/pedometers/device_linking_status/?serial_number_string=%s", new Object[]{this.data.getString("serial_number")}));
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }

    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
    }

}
