/*
 * Reads the user id and auth token from a successful login response.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONObject;

public class LoginResponse extends ButtonApiResponse {

	private static final String TAG = ListButtonResponse.class.getSimpleName();
	private String id;
	private String authToken;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		// Each key is optional, and a missing one leaves its field at the earlier value, which is
		// null unless set through the setters; on codes other than 1000 neither field is touched.
		if (code == 1000) {
			try {
				if(json.has("user_id")) {
					this.id = json.getString("user_id");
				}
				if(json.has("auth_token")) {
					this.authToken = json.getString("auth_token");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error inside EditButtonResponse.parse - e=" + e);
			}
		}

	}
}
