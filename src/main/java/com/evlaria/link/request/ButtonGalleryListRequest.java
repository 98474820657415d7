package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ListButtonGalleryResponse;

import org.apache.http.client.methods.HttpGet;

/**
 * Lists the apps of the button gallery.
 */
public class ButtonGalleryListRequest extends BaseAPIRequest {
    private static final String TAG = ButtonGalleryListRequest.class.getSimpleName();

    public ButtonGalleryListRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // The reply is parsed as a gallery list, not as a plain response.
        this.buttonApiResponse = new ListButtonGalleryResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            // Takes no parameters: the bundle is ignored and the list is fetched with GET.
            this.httpUriRequest = new HttpGet("https://build.acme.example/buttongallery/list");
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
