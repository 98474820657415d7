package com.evlaria.link.entities;

import com.evlaria.link.enums.PushState;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The log of one setup session: a row of the setuplog table, uploaded with ADD_LOG. The start and
 * end times are in milliseconds.
 */
public class SetupLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String logId;
    private long startTime;
    private long endTime;
    private String appVersion;
    private String osVersion;
    private String phoneModel;
    private String serial;
    private String detailLog = "";
    private int setupResult;
    private PushState pushState;
    private int buttonCount;
    private final Set<String> candidates = new LinkedHashSet<>();

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDetailLog() {
        return detailLog;
    }

    public void setDetailLog(String detailLog) {
        this.detailLog = detailLog;
    }

    public int getSetupResult() {
        return setupResult;
    }

    public void setSetupResult(int setupResult) {
        this.setupResult = setupResult;
    }

    public PushState getPushState() {
        return pushState;
    }

    public void setPushState(PushState pushState) {
        this.pushState = pushState;
    }

    /**
     * The number of distinct serials found during the session, or the count stored with a loaded
     * log.
     */
    public int getButtonCount() {
        return Math.max(buttonCount, candidates.size());
    }

    public void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    public void addCandidate(String serial) {
        candidates.add(serial);
    }

    /**
     * Adds one line "tag message" to the detail log.
     */
    public void appendLog(String tag, String message) {
        detailLog = (detailLog == null ? "" : detailLog) + tag + message + "\n";
    }
}
