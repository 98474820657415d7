package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.constants.URLs;
import com.evlaria.link.responses.YoResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Reads the Yo contacts of the Yo token given.
 */
public class YoGetContactsRequest extends BaseAPIRequest {
    private static final String TAG = YoGetContactsRequest.class.getSimpleName();

    public YoGetContactsRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new YoResponse();
        // Runs after super() because the body is read from this.data.
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost(URLs.YO_GET_CONTACTS);
            this.json = new JSONObject();
            // The bundle key is "token" but the server field is "tok"; a missing token leaves the
            // body as {}.
            this.json.put("tok", this.data.getString("token"));
            request.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = request;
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
