package com.evlaria.link.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A firmware release: a row of the firmwares table and the server's firmware object. Serializable
 * because LatestFirmwareResponse, which holds it, is broadcast.
 */
public class Firmware implements Serializable {
    /**
     * Keep this fixed so instances serialized before a compatible field change can still be read.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String changeLog;
    private String checksum;
    private String deviceModel;
    private String downloadUrl;
    private String versionNum;
    /**
     * The setter is setIsLatest, not setLatest.
     */
    private boolean isLatest;
    /**
     * The Date objects are shared, not copied, so changing a returned or passed Date changes this
     * firmware.
     */
    private Date createdAt;
    private Date updatedAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public boolean isLatest() {
        return isLatest;
    }

    public void setIsLatest(boolean isLatest) {
        this.isLatest = isLatest;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public String toString() {
        // changeLog and the two dates are left out.
        return "[Firmware: id=" + id + ", deviceModel=" + deviceModel + ", versionNum=" + versionNum
                + ", checksum=" + checksum + ", downloadUrl=" + downloadUrl + ", isLatest=" + isLatest + "]";
    }
}
