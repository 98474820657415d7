/*
 * Posts a button's mode and, when given, its list of mappings, wrapped as {button: {serial_number,
 * mode, mappings?: {data: [...]}}}. The serial number is shared with the MappingsResponse and set
 * before initHttpUriRequest reads it. Each Mapping turns itself into JSON through toJSON, in list
 * order.
 */
package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.MappingsResponse;

import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MappingsRequest extends BaseAPIRequest {
    private static final String TAG = MappingsRequest.class.getSimpleName();
    private String serialNum;

    public MappingsRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // Defaults to an empty string rather than null, so serial_number is always present in the
        // body.
        this.serialNum = this.data.getString("serial_number", "");
        this.buttonApiResponse = new MappingsResponse(this.serialNum);
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            JSONObject jsonBtn = new JSONObject();
            jsonBtn.put("serial_number", this.serialNum);
            // Bundle.getInt returns 0 when mode is absent, so a mode is always sent.
            jsonBtn.put("mode", this.data.getInt("mode"));
            // Unchecked cast; an element that is not a Mapping throws ClassCastException inside
            // the loop, which is caught below and leaves httpUriRequest unassigned.
            List<Mapping> mappings = (List) this.data.getSerializable("mappings");
            // Without mappings the key is omitted entirely, while an empty list still sends
            // {"data": []}.
            if (mappings != null) {
                JSONObject jsonMappings = new JSONObject();
                JSONArray jsonData = new JSONArray();
                for (Mapping mapping : mappings) {
                    jsonData.put(mapping.toJSON());
                }
                jsonMappings.put("data", jsonData);
                jsonBtn.put("mappings", jsonMappings);
            }
            this.json = new JSONObject();
            this.json.put("button", jsonBtn);
            HttpPost httpPost = new HttpPost("https://link.acme.example/flash-button/v1/button/mappings");
            httpPost.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
    }
}
