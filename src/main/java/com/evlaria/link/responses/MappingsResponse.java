/*
 * Reads the mapping update time from a successful reply and pairs it with the serial number the
 * caller passed in.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONObject;

public class MappingsResponse extends ButtonApiResponse {

	private static final String TAG = MappingsResponse.class.getSimpleName();
	private double updatedAt;
	private String serialNum;

	public MappingsResponse(String serialNum) {
		this.serialNum = serialNum;
	}

	public double getUpdatedAt() {
		return updatedAt;
	}

	public String getSerialNum() {
		return serialNum;
	}

	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		if (code == 1000) {
			try {
				JSONObject mappings = json.getJSONObject("mappings");
				// Stored as a double; stays 0.0 when the code is not 1000 or when the "mappings"
				// object or its updated_at is missing.
				this.updatedAt = mappings.getDouble("updated_at");
			} catch (Exception e) {
				Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
			}
		}
	}
}
