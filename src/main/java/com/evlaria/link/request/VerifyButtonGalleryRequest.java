package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.VerifyButtonGalleryResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Checks a third-party app's secret with the button gallery ({"app_secret"}), which answers with
 * an access token. Without a signed-in user nothing is sent and the code is 123 (NOT_LOG_IN).
 */
public class VerifyButtonGalleryRequest extends BaseAPIRequest {
    private static final String TAG = VerifyButtonGalleryRequest.class.getSimpleName();

    public VerifyButtonGalleryRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new VerifyButtonGalleryResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.json = new JSONObject();
            // A missing "app_secret" drops the key, since put with a null value removes it.
            this.json.put("app_secret", this.data.getString("app_secret"));
            // getInt gives 0 for a missing "app_id", so the path then ends in validate/0; app_id
            // 42 gives validate/42.
            HttpPost httpPost = new HttpPost(String.format("https://build.acme.example/buttongallery/validate/%d", this.data.getInt("app_id")));
            httpPost.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
    }

    @Override
    public ButtonApiResponse execute() {
        // Without an auth token nothing goes to the network. Command and requestId are still set
        // so the caller can match this reply to its request.
        if (this.authToken == null) {
            this.buttonApiResponse.setCommand(this.command);
            this.buttonApiResponse.setRequestId(this.requestId);
            this.buttonApiResponse.setCode(123); // SatelliteManager.NOT_LOG_IN
            return this.buttonApiResponse;
        }
        return super.execute();
    }
}
