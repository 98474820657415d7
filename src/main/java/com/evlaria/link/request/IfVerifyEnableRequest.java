/*
 * Checks connection status with a parameterless GET whose reply an IFResponse parses. The Bearer
 * token comes from the auth_token bundle entry rather than the constructor's authToken.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.IFResponse;

import org.apache.http.client.methods.HttpGet;

public class IfVerifyEnableRequest extends BaseAPIRequest {
    private static final String TAG = IfVerifyEnableRequest.class.getSimpleName();
    public IfVerifyEnableRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        Log.d(TAG, "IfVerifyEnableRequest");
        this.buttonApiResponse = new IFResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.httpUriRequest = new HttpGet("https://build.acme.example/appgallery/ifttt/isConnected");
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
        // This local shadows the inherited authToken field, which is not read here; a missing
        // entry produces the header value Bearer null.
        String authToken = this.data.getString("auth_token");
        this.httpUriRequest.addHeader("authorization", "Bearer " + authToken);
    }
}
