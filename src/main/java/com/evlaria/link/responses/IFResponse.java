/*
 * Interprets replies to IF commands using the inherited command field: verifying enablement maps
 * the "connected" flag to a status code, while sending only logs the body.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IFResponse extends ButtonApiResponse {

	private static final String TAG = "IFResponse";

	/**
	 * Code starts at -1; after IF_VERIFY_ENABLE, true gives 1, while false, a missing key or a
	 * non-boolean value gives 0. IF_SEND_TO_SERVER leaves code unchanged.
	 */
	public static final int IF_VERIFY_ENABLE_SUCCESS = 1;
	public static final int IF_VERIFY_ENABLE_ERROR = 0;

	public IFResponse() {
		this.code = -1;
	}

	@Override
	public void parse(JSONObject json) {

		switch (command) {
			case IF_VERIFY_ENABLE:
				if (!json.has("connected")) {
					Log.d(TAG, "parse: IF_VERIFY_ENABLE: parse error");
					this.code = IF_VERIFY_ENABLE_ERROR;
				} else {
					try {
						Log.d(TAG, "parse: IF_VERIFY_ENABLE: parse connect: " + json.get("connected"));
						Boolean isConnected = json.getBoolean("connected");
						if (isConnected) {
							this.code = IF_VERIFY_ENABLE_SUCCESS;
						} else {
							this.code = IF_VERIFY_ENABLE_ERROR;
						}
					} catch (JSONException e) {
						Log.d(TAG, "parse: IF_VERIFY_ENABLE: parse get connect fail");
						e.printStackTrace();
						this.code = IF_VERIFY_ENABLE_ERROR;
					}
				}
				break;
			case IF_SEND_TO_SERVER:
				Log.d(TAG, "parse: IF_SEND_TO_SERVER: " + json.toString());
				break;
		}

	}

	@Override
	public int getCode() {

		return this.code;
	}


}
