/*
 * Parses a reply that carries an access token, setting the result code itself instead of calling
 * the base parse.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONObject;

public class VerifyButtonGalleryResponse extends ButtonApiResponse {

    private final static String TAG = VerifyButtonGalleryResponse.class.getSimpleName();
    private static final long serialVersionUID = 0L;
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public void parse(JSONObject json) {
        try {
            if (json.has("message")) {
                this.setMsg(json.getString("message"));
            }

            this.accessToken = json.getString("accessToken");
            // Reaching here means accessToken was read, so code becomes 1000; any failed read,
            // including a missing "accessToken", sets 600 instead.
            this.code = 1000;
        } catch (Exception e) {
            Log.e(TAG, "Error inside ButtonApiResponse.parse - e=" + e);
            this.code = 600;
        }
    }

}
