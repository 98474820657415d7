package com.evlaria.link.request;

import android.os.Bundle;
import android.util.Log;

import com.evlaria.link.entities.SetupLog;
import com.evlaria.link.enums.Command;
import com.evlaria.link.responses.AddLogResponse;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Uploads a setup log (bundle key "log").
 */
public class AddLogRequest extends BaseAPIRequest {
    private static final String TAG = AddLogRequest.class.getSimpleName();
    private SetupLog log;

    public AddLogRequest(Bundle data, Command command, int requestId, String authToken) {
        super(data, command, requestId, authToken);
        // The bundle must hold a SetupLog under "log"; without one, the next line throws
        // NullPointerException from this constructor.
        this.log = (SetupLog) this.data.getSerializable("log");
        // SetupLogDataSource stores a log without a serial under its start time, so the reply
        // names the row the same way.
        String serial = log.getSerial() != null ? log.getSerial() : String.valueOf(log.getStartTime());
        this.buttonApiResponse = new AddLogResponse(log.getStartTime(), serial);
        initHttpUriRequest();
    }

    @Override
    protected void initHttpUriRequest() {
        try {
            this.json = new JSONObject();
            // A null string field leaves its key out of the body, since JSONObject.put with a null
            // value removes the key.
            this.json.put("start_time", log.getStartTime());
            this.json.put("end_time", log.getEndTime());
            this.json.put("serial_number", log.getSerial());
            this.json.put("setup_result", log.getSetupResult());
            this.json.put("os_version", log.getOsVersion());
            this.json.put("app_version", log.getAppVersion());
            this.json.put("phone_model", log.getPhoneModel());
            this.json.put("button_count", log.getButtonCount());
            this.json.put("detail_log", log.getDetailLog());
            HttpPost httpPost = new HttpPost("https://link.acme.example/flash-button/v1/button/log");
            httpPost.setEntity(new StringEntity(this.json.toString()));
            this.httpUriRequest = httpPost;
        } catch (Exception e) {
            Log.d(TAG, "initHttpUriRequest - exception=" + e.toString());
        }
    }

    @Override
    protected void buildHeader() {
        super.buildHeader();
        // execute() calls this only after httpUriRequest was built, so it is never null here.
        this.httpUriRequest.addHeader("api_key", "Rmjbu0rrWhN2eH7f");
    }
}
