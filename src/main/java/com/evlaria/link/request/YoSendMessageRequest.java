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
 * Sends a Yo to one contact (bundle key "contacts").
 */
public class YoSendMessageRequest extends BaseAPIRequest {
    private static final String TAG = YoSendMessageRequest.class.getSimpleName();

    public YoSendMessageRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new YoResponse();
        // Runs after super() because the body is read from this.data.
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost(URLs.YO_SEND_MESSAGE);
            this.json = new JSONObject();
            // Bundle key "token" is sent as "tok", the same field YoGetContactsRequest uses.
            this.json.put("tok", this.data.getString("token"));
            // The single "contacts" string is sent as "to", so contacts "X" gives {"tok": …,
            // "to":"X"}.
            this.json.put("to", this.data.getString("contacts"));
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
