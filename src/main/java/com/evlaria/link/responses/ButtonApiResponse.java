package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.enums.Command;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The reply to one API command. code 1000 is success, 600 a failed or unreadable reply, 601 no
 * network; other codes are the server's. Serializable because it is sent in Intents.
 */
public class ButtonApiResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ButtonApiResponse";

    protected int code;
    protected Command command;
    protected int requestId;
    protected String msg;

    public ButtonApiResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Reads "code" and "message". A reply without "code" (the shine pedometer service sends none)
     * counts as success.
     */
    public void parse(JSONObject json) {
        try {
            // optInt also accepts a numeric string, so "404" gives 404. A non-numeric "code" falls
            // back to 1000 as if absent.
            this.code = json.optInt("code", 1000);
            // An absent "message" leaves msg null, not an empty string.
            this.msg = json.optString("message", null);
        } catch (Exception e) {
            Log.e(TAG, "Error inside ButtonApiResponse.parse - e=" + e);
            // Reached for example when json is null; msg then keeps its earlier value.
            this.code = 600;
        }
    }

    @Override
    public String toString() {
        return "[ButtonApiResponse: code=" + code + ", command=" + command + ", requestId=" + requestId + ", msg=" + msg + "]";
    }
}
