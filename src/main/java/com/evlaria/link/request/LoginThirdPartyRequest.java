/*
 * Connects a third-party account by posting the service name and its access token as {service,
 * access_token}, with the reply parsed by LoginResponse just as for email login. Both values come
 * from the bundle, and buildHeader adds the shared api_key.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LoginResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class LoginThirdPartyRequest extends BaseAPIRequest {
    private static final String TAG = LoginThirdPartyRequest.class.getSimpleName();
    public LoginThirdPartyRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LoginResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            String service = this.data.getString("service");
            String access_token = this.data.getString("access_token");
            this.json = new JSONObject();
            this.json.put("service", service);
            // Null values remove their keys, so a missing service or token gives a body without
            // that field.
            this.json.put("access_token", access_token);
            HttpPost httpPost = new HttpPost("https://link.acme.example/flash-button/v1/users/connect_third_party");
            // No charset is given, unlike LoginEmailRequest's explicit UTF-8.
            StringEntity jsonParam = new StringEntity(this.json.toString());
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
