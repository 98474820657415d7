package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.UnlinkButtonResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Unlinks a button from the account: {"button": {"serial_number"}}.
 */
public class UnlinkButtonRequest extends BaseAPIRequest {
    private static final String TAG = UnlinkButtonRequest.class.getSimpleName();

    public UnlinkButtonRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // The serial also goes to the response, so the reply names its button; this reads the
        // bundle before initHttpUriRequest does.
        this.buttonApiResponse = new UnlinkButtonResponse(this.data.getString("serial_number"));
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost("https://link.acme.example/flash-button/v1/button/unlink");
            // Nested body: serial "X1" gives {"button":{"serial_number":"X1"}}, and a missing
            // serial gives {"button":{}}.
            JSONObject button = new JSONObject();
            button.put("serial_number", this.data.getString("serial_number"));
            this.json = new JSONObject();
            this.json.put("button", button);
            request.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = request;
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
