package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LoginResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Asks the server to mail a password reset link; the reply is read as a LoginResponse.
 */
public class ResetPasswordRequest extends BaseAPIRequest {
    private static final String TAG = ResetPasswordRequest.class.getSimpleName();

    public ResetPasswordRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LoginResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost request = new HttpPost("https://link.acme.example/flash-button/v1/passwords/send_reset_password_mail");
            this.json = new JSONObject();
            this.json.put("email", this.data.getString("email"));
            request.setEntity(new StringEntity(this.json.toString(), "UTF-8"));
            this.httpUriRequest = request;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "Rmfzl8hwOoM0bP1c");
    }
}
