package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonLinkOwnerShipResponse;

import org.apache.http.client.methods.HttpGet;

/**
 * Asks who may link the button with the serial number given.
 */
public class CheckOwnershipRequest extends BaseAPIRequest {
    private static final String TAG = CheckOwnershipRequest.class.getSimpleName();

    public CheckOwnershipRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new ButtonLinkOwnerShipResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            // The serial is inserted into the query as given, without URL encoding; a missing
            // serial_number puts the text "null" in the query.
            this.httpUriRequest = new HttpGet(String.format("https://link.acme.example/flash-button/v1/button/check_ownership?serial_number=%s", this.data.getString("serial_number")));
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        // Runs only when httpUriRequest was built, so the header always has a request to go on.
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
    }
}
