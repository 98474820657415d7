package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonGalleryResponse;

import org.apache.http.client.methods.HttpGet;

/**
 * Reads one app of the button gallery by its app_id.
 */
public class ButtonGalleryRequest extends BaseAPIRequest {
    private static final String TAG = ButtonGalleryRequest.class.getSimpleName();

    public ButtonGalleryRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new ButtonGalleryResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            // app_id is read with getInt, so a missing key asks for app 0, giving the path
            // buttongallery/0.
            this.httpUriRequest = new HttpGet(String.format("https://build.acme.example/buttongallery/%d", this.data.getInt("app_id")));
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        // Runs only when httpUriRequest was built, so the header always has a request to go on.
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
    }
}
