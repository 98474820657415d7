/*
 * Carries a start time and serial number supplied at construction alongside the inherited response
 * status; parsing reads no extra JSON fields.
 */
package com.evlaria.link.responses;

import org.json.JSONObject;

public class AddLogResponse extends ButtonApiResponse {

    private long startTime;
    private String serialNum;

    public AddLogResponse(long startTime, String serialNum) {
        this.startTime = startTime;
        this.serialNum = serialNum;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
    }

    public long getStartTime() {
        return startTime;
    }

    public String getSerialNum() {
        return serialNum;
    }
}
