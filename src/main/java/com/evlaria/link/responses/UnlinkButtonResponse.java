/*
 * Reads the time stamp from an unlink reply; the serial comes from the constructor, not from the
 * JSON.
 */
package com.evlaria.link.responses;

import android.util.Log;

import org.json.JSONObject;

public class UnlinkButtonResponse extends ButtonApiResponse {

    private final static String TAG = UnlinkButtonResponse.class.getCanonicalName();

    private String serialNum;
    private double updatedAt;

    public UnlinkButtonResponse(String serialNum) {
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

        if (this.code == 1000) {
            try {
                // Read only when the base parse set code 1000; otherwise, or if "updated_at" is
                // missing, updatedAt stays 0.0.
                this.updatedAt = json.getDouble("updated_at");
            }
            catch(Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
            }
        }
    }
}
