package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.ButtonApiResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Unlinks a tracker from the shine pedometer service, by server id or serial number.
 */
public class PedometersUnlinkRequest extends BaseAPIRequest {
    private static final String TAG = PedometersUnlinkRequest.class.getSimpleName();

    public PedometersUnlinkRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // There is no dedicated response type; the reply is parsed into a plain ButtonApiResponse.
        this.buttonApiResponse = new ButtonApiResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost("https://api.acme.example/shine/v8/pedometers/unlink_device");
            // ButtonService sends the server id, ActivityTrackerUtils the serial number.
            this.json = new JSONObject();
            // Both keys may be sent. With neither, the body is an empty object {}; a key present
            // with a null value is also left out, since put with null removes it.
            if (this.data.containsKey("serverId")) {
                this.json.put("serverId", this.data.getString("serverId"));
            }
            if (this.data.containsKey("serial_number")) {
                this.json.put("serial_number", this.data.getString("serial_number"));
            }
            request.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = request;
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
