/*
 * Holds the outcome of Harmony-related requests, with parse choosing its handling from the
 * inherited command field instead of calling the inherited parse. Hub fetches set code to success
 * or error, while the send commands only keep the raw JSON text. The token, hub id and activity id
 * are carried values set by the constructor or setters and are never read from JSON.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HarmonyResponse extends ButtonApiResponse {

	private static final String TAG = "HarmonyResponse";
	private String response;

	private String harmonyToken;
	private String hubId;
	private String activityId;

	/**
	 * Unlike the 1000 success code checked in sibling responses, these codes are 0 and 1, and both
	 * constructors start code at -1, which neither constant uses.
	 */
	public static final int HARMONY_FETCH_SUCCESS = 0;
	public static final int HARMONY_FETCH_ERROR = 1;

	public HarmonyResponse() {
		this.code = -1;
		this.response = "";
		this.harmonyToken = "";
		this.hubId = "";
		this.activityId = "";
	}

	public HarmonyResponse(String harmonyToken, String hubId, String activityId) {
		this.code = -1;
		this.response = "";
		this.harmonyToken = harmonyToken;
		this.hubId = hubId;
		this.activityId = activityId;
	}

	@Override
	public void parse(JSONObject json) {

		switch (command) {
			case HARMONY_FETCH_HUBS:
				// A body without "hubs" is an error; with it, the whole body, not just the hubs
				// value, is kept in response.
				if (!json.has("hubs")) {
					Log.d(TAG,"parse_HARMONY_FETCH_HUBS: ERROR_"+json.toString());
					this.code = HARMONY_FETCH_ERROR;
				} else {
					try {
						Log.d(TAG,"parse_HARMONY_FETCH_HUBS: OK_"+json.get("hubs"));
						this.response = json.toString();
						this.code = HARMONY_FETCH_SUCCESS;
					} catch (JSONException e) {
						Log.d(TAG,"parse_HARMONY_FETCH_HUBS: get connect fail");
						e.printStackTrace();
						this.code = HARMONY_FETCH_ERROR;
					}
				}
				break;
			// The send commands leave code unchanged, so it stays -1 from the constructor unless
			// setCode was called; any other command leaves every field as it was.
			case HARMONY_SEND_TO_SERVER:
				Log.d(TAG,"parse_HARMONY_SEND_TO_SERVER: "+json.toString());
				this.response = json.toString();
				break;
			case HARMONY_SEND_TO_SERVER_WITH_URL:
				Log.d(TAG,"parse_HARMONY_SEND_TO_SERVER_WITH_URL: "+json.toString());
				this.response = json.toString();
				break;
		}
	}

	@Override
	public int getCode () {
		return this.code;
	}

	@Override
	public void setCode(int code) {
		this.code = code;
	}

	public String getResponse () {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getHarmonyToken() {
		return harmonyToken;
	}

	public void setHarmonyToken(String harmonyToken) {
		this.harmonyToken = harmonyToken;
	}

	public String getHubId() {
		return hubId;
	}

	public void setHubId(String hubId) {
		this.hubId = hubId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
}
