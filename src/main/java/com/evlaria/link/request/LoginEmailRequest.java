/*
 * Logs in with email and password by posting them as a two-field JSON object, with the reply
 * parsed by LoginResponse. The request is fully built in the constructor, and buildHeader adds the
 * shared api_key on top of the base headers.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LoginResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LoginEmailRequest extends BaseAPIRequest {
    private static final String TAG = LoginEmailRequest.class.getSimpleName();
    public LoginEmailRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        Log.d(TAG, "LoginEmailRequest: " + "this.buttonApiResponse = new LoginResponse()");
        this.buttonApiResponse = new LoginResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.json = new JSONObject();
            HttpPost httpPost = new HttpPost("https://link.acme.example/flash-button/v1/users/login");
            String email = this.data.getString("email");
            String password = this.data.getString("password");
            // A missing email or password leaves that key out of the body, because putting a null
            // value removes the key.
            this.json.put("email", email);
            this.json.put("password", password);
            // Encoded as UTF-8 so non-ASCII characters in either field survive; the other POSTs in
            // this package use StringEntity's default charset.
            StringEntity jsonParam = new StringEntity(this.json.toString(), "UTF-8");
            httpPost.setEntity(jsonParam);
            this.httpUriRequest = httpPost;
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
