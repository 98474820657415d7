/*
 * Holds one button mapping: a gesture, an integer action code and free-form extra info, plus a
 * push state, button id and service-command flag kept alongside. toJSON writes only gesture,
 * action and extra info, so the other three fields never reach the JSON output.
 */
package com.evlaria.link.entities;

import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.PushState;

import java.io.Serializable;

import org.json.JSONObject;

public class Mapping implements Serializable {
    private Gesture gesture;
    private int action;
    /**
     * Expected to hold the text of a JSON object; null or empty is written by toJSON as an empty
     * object.
     */
    private String extraInfo = "";
    private PushState pushState = PushState.NO_CHANGES;
    private long buttonId;
    private boolean isServiceCommand;

    public void setGesture(Gesture gesture) {
        this.gesture = gesture;
    }

    public Gesture getGesture() {
        return gesture;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    public String getExtraInfo() {
        return extraInfo;
    }


    public void setPushState(PushState pushState) {
        this.pushState = pushState;
    }

    public PushState getPushState() {
        return pushState;
    }

    public void setButtonId(long buttonId) {
        this.buttonId = buttonId;
    }

    public long getButtonId() {
        return buttonId;
    }

    /**
     * gesture must be set first, since its ordinal is written, and reordering the Gesture
     * constants changes the number produced. An extraInfo string that is not a JSON object makes
     * the JSONObject constructor throw.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject mapObject = new JSONObject();
        JSONObject extraInfoObject;
        if (extraInfo != null && !extraInfo.isEmpty()) {
            extraInfoObject = new JSONObject(this.extraInfo);
        } else {
            extraInfoObject = new JSONObject();
        }
        mapObject.put("gesture", gesture.ordinal());
        mapObject.put("action", action);
        mapObject.put("extra_info", extraInfoObject);
        return mapObject;
    }

    public boolean isServiceCommand() {
        return isServiceCommand;
    }

    public void setIsServiceCommand(boolean isServiceCommand) {
        this.isServiceCommand = isServiceCommand;
    }
}
