package com.evlaria.link.request;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.EditButtonResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * POST of {"button": {...}} to the button edit endpoint, with the serial number and each button
 * field the bundle holds.
 */
public class EditButtonRequest extends BaseAPIRequest {
    private static final String TAG = EditButtonRequest.class.getSimpleName();
    /**
     * Each key is copied from the bundle with getInt only when present; adding a key to this list
     * adds it to the body.
     */
    private static final String[] INT_KEYS = {"mode", "link_status", "clock_state"};
    private static final String[] STRING_KEYS = {"firmware_version", "device_model"};
    private String serialNum;
    private String uri;

    public EditButtonRequest(Bundle data, Command command, int requestId, String authToken) {
        // Subclasses pass their own endpoint and keep this same body.
        this(data, command, requestId, authToken, "https://link.acme.example/flash-button/v1/button/edit");
    }

    protected EditButtonRequest(Bundle data, Command command, int requestId, String authToken, String uri) {
        super(data, command, requestId, authToken);
        // serialNum and uri must be set before initHttpUriRequest runs on the last line, because
        // it reads both.
        this.serialNum = this.data.getString("serial_number");
        this.buttonApiResponse = new EditButtonResponse(this.serialNum);
        this.uri = uri;
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            JSONObject button = new JSONObject();
            button.put("serial_number", this.serialNum);
            for (String key : INT_KEYS) {
                // Tests containsKey rather than a non-zero value, so an explicit 0 is still sent.
                if (this.data.containsKey(key)) {
                    button.put(key, this.data.getInt(key));
                }
            }
            for (String key : STRING_KEYS) {
                // A string key that is absent or null is left out of the body.
                if (this.data.getString(key) != null) {
                    button.put(key, this.data.getString(key));
                }
            }
            if (this.data.containsKey("battery")) {
                // battery must be stored in the bundle as a short; under another type, getShort
                // returns 0.
                button.put("battery", this.data.getShort("battery"));
            }
            if (this.data.containsKey("is_activity_tracker_enabled")) {
                button.put("is_activity_tracker_enabled", this.data.getBoolean("is_activity_tracker_enabled"));
            }
            Location location = (Location) this.data.getParcelable("last_location");
            if (location != null) {
                JSONObject lastLocation = new JSONObject();
                lastLocation.put("lat", location.getLatitude());
                lastLocation.put("lon", location.getLongitude());
                // Location.getTime() is the time of the fix, in ms since the epoch.
                lastLocation.put("client_created_at", location.getTime());
                button.put("last_location", lastLocation);
            }
            // extra_infos is JSON text; a third-party app's id goes into it as "app_id".
            String extraInfos = this.data.getString("extra_infos");
            // Malformed extra_infos text throws here, which leaves the whole request unbuilt (code
            // 600).
            JSONObject extra = extraInfos != null ? new JSONObject(extraInfos) : null;
            // An absent app_id or an app_id of 0 adds nothing. Otherwise the id is sent as a
            // string, e.g. 42 becomes "42", replacing any app_id already in extra_infos.
            if (this.data.getInt("app_id") != 0) {
                extra = extra != null ? extra : new JSONObject();
                extra.put("app_id", String.valueOf(this.data.getInt("app_id")));
            }
            if (extra != null) {
                button.put("extra_infos", extra);
            }
            HttpPost httpPost = new HttpPost(this.uri);
            this.json = new JSONObject();
            this.json.put("button", button);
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
