/*
 * Reads a device ownership result and its message from a successful response.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.enums.DeviceOwnership;

import org.json.JSONObject;

public class LinkingStatusResponse extends ButtonApiResponse {

    private static final String TAG = LinkingStatusResponse.class.getSimpleName();
    private DeviceOwnership linkingStatus;
    private String message;

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (code == 1000) {
            try {
                // result is an integer converted by DeviceOwnership.fromInt; if reading it throws,
                // both fields stay null, while a missing message alone still keeps the status.
                this.linkingStatus = DeviceOwnership.fromInt(json.getInt("result"));
                this.message = json.getString("message");
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
            }
        }
    }

    public DeviceOwnership getLinkingStatus() {
        return linkingStatus;
    }

    public String getMessage() {
        return message;
    }
}
