/*
 * Looks up one button by serial number with a GET whose query carries the serial_number bundle
 * entry, handing the reply to a ButtonResponse; buildHeader adds a fixed api_key to the base
 * headers.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonResponse;

import org.apache.http.client.methods.HttpGet;

public class GetButtonBySerialRequest extends BaseAPIRequest {
    private static final String TAG = GetButtonBySerialRequest.class.getSimpleName();
    public GetButtonBySerialRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new ButtonResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            String serialNum = this.data.getString("serial_number");
            // The serial is inserted without URL encoding, and a missing entry is formatted by
            // String.format as the text null.
            String uri = String.format("https://link.acme.example/flash-button/v1/button/get_by_serial_number/?serial_number=%s", new Object[]{serialNum});
            this.httpUriRequest = new HttpGet(uri);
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
