/*
 * Records the id and update time returned under "button" after a location edit succeeds, together
 * with the serial number passed in by the caller.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONObject;

public class EditLocationResponse extends ButtonApiResponse {

	private static final String TAG = "EditLocationResponse";
	private String id;
	private long updatedAt;
	private String serialNum;

	public EditLocationResponse(String serialNum) {
		// The serial number comes only from the constructor and is never replaced by response
		// data.
		this.serialNum = serialNum;
	}

	public String getId() {
		return id;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public String getSerialNum() {
		return serialNum;
	}

	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		// On other codes, or when "button", id or updated_at is absent, id remains null and
		// updatedAt remains 0.
		if (code == 1000) {
			try {
				JSONObject button = json.getJSONObject("button");
				this.id = button.getString("id");
				this.updatedAt = button.getLong("updated_at");
			} catch (Exception e) {
				Log.e(TAG, "Error inside EditLocationResponse.parse - e=" + e);
			}
		}
	}

	@Override
	public String toString() {
		return "[EditLocationResponse: id=" + id + ", " + "updatedAt=" + updatedAt + ", " + super.toString() + "]";
	}
}
