/*
 * Logs out with a POST that has no body, reusing LoginResponse for the reply. The session token is
 * read from the token bundle entry in buildHeader and sent as an auth_token header, not taken from
 * the constructor's authToken.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.LoginResponse;

import org.apache.http.client.methods.HttpPost;

public class LogoutUserRequest extends BaseAPIRequest {
    private static final String TAG = LogoutUserRequest.class.getSimpleName();
    public LogoutUserRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        this.buttonApiResponse = new LoginResponse();
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            HttpPost httpPost = new HttpPost("https://link.acme.example/flash-button/v1/users/logout");
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
        // A missing token entry passes null as the header value.
        String evlariaToken = this.data.getString("token");
        this.httpUriRequest.addHeader("auth_token", evlariaToken);
    }
}
