/*
 * Fills a Firmware entity from a successful response whose fields sit either under "firmware" or
 * directly at the top level.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.entities.Firmware;
import com.evlaria.link.utils.DateTimeUtil;

import org.json.JSONObject;

public class LatestFirmwareResponse extends ButtonApiResponse {

    private static final String TAG = LatestFirmwareResponse.class.getSimpleName();
    private Firmware firmware;

    public Firmware getFirmware() {
        return firmware;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        if (code == 1000) {
            try {
                // The entity is created before any read, so a failed read still leaves it partly
                // filled; firmware is null after parse only when the code is not 1000.
                firmware = new Firmware();
                JSONObject fw;
                if (json.has("firmware"))
                    fw = json.getJSONObject("firmware");
                else
                    fw = json;
                // change_log, checksum, device_model, download_url and version_number are required
                // and read in this order, and the first missing one ends parsing; is_latest is
                // optional.
                firmware.setChangeLog(fw.getString("change_log"));
                firmware.setChecksum(fw.getString("checksum"));
                firmware.setDeviceModel(fw.getString("device_model"));
                firmware.setDownloadUrl(fw.getString("download_url"));
                if (fw.has("is_latest"))
                    firmware.setIsLatest(fw.getBoolean("is_latest"));
                firmware.setVersionNum(fw.getString("version_number"));

                // created_at is read only when updated_at exists; if updated_at is present but
                // created_at is not, updatedAt is set and the throw skips createdAt.
                if (fw.has("updated_at")) {
                    String date = fw.getString("updated_at");
                    firmware.setUpdatedAt(DateTimeUtil.parseUTCDateTime(date));

                    date = fw.getString("created_at");
                    firmware.setCreatedAt(DateTimeUtil.parseUTCDateTime(date));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
            }
        }
    }

    @Override
    public String toString() {
        return "[LatestFirmwareResponse:" + firmware + "]";
    }
}
