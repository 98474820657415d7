/*
 * Posts one device event as a flat JSON object of serial number, model type, event type and
 * occurrence time, each copied as a string from the bundle entry of the same name. Replies go to
 * an IFResponse. Authorization uses the authToken passed to the constructor, sent as a Bearer
 * header alongside the api_key.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.IFResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class IfSendToServerRequest extends BaseAPIRequest {
    private static final String TAG = IfSendToServerRequest.class.getSimpleName();

    public IfSendToServerRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        Log.d(TAG, "IF: IF_SEND_TO_SERVER: ");
        this.buttonApiResponse = new IFResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.json = new JSONObject();
            // Bundle keys that are missing give null, and JSONObject.put with a null value removes
            // the key, so absent fields are simply omitted from the body.
            this.json.put("SerialNo", this.data.getString("SerialNo"));
            this.json.put("ModelType", this.data.getString("ModelType"));
            this.json.put("EventType", this.data.getString("EventType"));
            this.json.put("OccurredAt", this.data.getString("OccurredAt"));

            // No charset is passed, unlike LoginEmailRequest, which encodes its body as UTF-8.
            StringEntity jsonParam = new StringEntity(this.json.toString());

            HttpPost httpPost = new HttpPost("https://build.acme.example/datarouter/custom_api/ifttt/v1/device_event/button");
            httpPost.setEntity(jsonParam);
            this.httpUriRequest = httpPost;
            Log.d(TAG, "initHttpUriRequest - IF_SEND_TO_SERVER URL=https://build.acme.example/datarouter/custom_api/ifttt/v1/device_event/button");
            // Logs the complete body, serial number included.
            Log.d(TAG, "initHttpUriRequest - IF_SEND_TO_SERVER JSON=" + this.json.toString());
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "API_KEY_PLACEHOLDER");
        // Uses the constructor's authToken through the inherited field; a null token yields the
        // header value Bearer null.
        String authorizationStr = "Bearer " + this.authToken;
        this.httpUriRequest.addHeader("authorization", authorizationStr);
    }
}
