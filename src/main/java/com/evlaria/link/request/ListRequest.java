/*
 * Lists buttons with a fixed GET to the button service and hands the reply to ListButtonResponse;
 * no bundle values are read.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ListButtonResponse;

import org.apache.http.client.methods.HttpGet;

public class ListRequest extends BaseAPIRequest {
    private static final String TAG = ListRequest.class.getSimpleName();
    public ListRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new ListButtonResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.httpUriRequest = new HttpGet("https://link.acme.example/flash-button/v1/button/list");
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    /**
     * Needs httpUriRequest already set by initHttpUriRequest; if that call failed and left it
     * unset, there is no request here to add the api_key to.
     */
    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
    }
}
