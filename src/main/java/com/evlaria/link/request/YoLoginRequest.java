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
 * Yo login; the reply holds the Yo token "tok".
 */
public class YoLoginRequest extends BaseAPIRequest {
    private static final String TAG = YoLoginRequest.class.getSimpleName();

    public YoLoginRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new YoResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost(URLs.YO_LOGIN);
            this.json = new JSONObject();
            this.json.put("username", this.data.getString("username"));
            this.json.put("password", this.data.getString("password"));
            request.setEntity(new StringEntity(this.json.toString(), "UTF-8"));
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
