/*
 * Turns a device-list reply into Button objects for pedometer-style trackers. The base parse runs
 * first, and this parse continues only when code is 1000. Each element of the "devices" array that
 * has a "deviceModel" and a usable serial becomes one Button, appended to the list that getButtons
 * returns. The tracker mode comes from the model's prefix, and optional fields are copied only
 * when present.
 */
package com.evlaria.link.responses;

import android.util.Log;

import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedometersListDevicesResponse extends ButtonApiResponse {

    private final static String TAG = PedometersListDevicesResponse.class.getSimpleName();
    /**
     * Filled only by parse, which never clears it, so a second parse call adds to the entries of
     * the first.
     */
    private List<Button> buttons;

    public PedometersListDevicesResponse() {
        super();
        this.buttons = new ArrayList<Button>();
    }
    public List<Button> getButtons() {
        return this.buttons;
    }

    @Override
    public void parse(JSONObject json) {
        super.parse(json);

        // One try wraps the whole loop, so a failed read on, say, the third device stops parsing
        // there; the first two stay in the list and the error is only logged.
        if (this.code == 1000) {
            Log.d(TAG, "parse() called with: " + "json = [" + json + "]");
            try {
                JSONArray jsonDevices = json.getJSONArray("devices");
                int jsonLen = jsonDevices.length();

                for (int i = 0; i < jsonLen; i++) {
                    Log.i("+ Length Of Pedometer", String.valueOf(jsonLen));

                    JSONObject jsonDevice = jsonDevices.getJSONObject(i);

                    // Entries without a deviceModel are skipped without a log line.
                    if (jsonDevice.has("deviceModel")) {
                        String deviceModel = jsonDevice.getString("deviceModel");

                        String serialNumberString = jsonDevice.getString("serialNumberString");
                        // Entries whose serial equals "UNLINKED-UUID" are dropped before a Button
                        // is built.
                        if (serialNumberString == null || serialNumberString.equals("UNLINKED-UUID")) {
                            continue;
                        }

                        Button button = new Button();
                        button.setSerialNum(serialNumberString);

                        if (jsonDevice.has("firmwareRevisionString")) {
                            button.setFirmwareVer(jsonDevice.getString("firmwareRevisionString"));
                        }

                        button.setModel(deviceModel);
                        // Prefixes are tested in order and none of them overlaps: "C1.1.0-A" gives
                        // SILVRETTA_TRACKER, while "C1.2" matches no prefix and falls back to
                        // ACTIVITY.
                        if (deviceModel.startsWith("S2")) {
                            button.setMode(ButtonType.PLUTO_TRACKER);
                        }
                        else if (deviceModel.startsWith("C1.1.0")) {
                            button.setMode(ButtonType.SILVRETTA_TRACKER);
                        }
                        else if (deviceModel.startsWith("B0.0.0")) {
                            button.setMode(ButtonType.BMW_TRACKER);
                        }
                        else if (deviceModel.startsWith("SC")) {
                            button.setMode(ButtonType.SWAROVSKI_TRACKER);
                        } else {
                            button.setMode(ButtonType.ACTIVITY);
                        }

                        if (jsonDevice.has("updatedAt")) {
                            button.setUpdatedAt(jsonDevice.getLong("updatedAt"));
                        }

                        if (jsonDevice.has("serverId")) {
                            button.setServerId(jsonDevice.getString("serverId"));
                        }

                        // The presence of the key alone marks the button as an activity tracker;
                        // the boolean value only decides the current-tracker flag.
                        if (jsonDevice.has("isCurrent")) {
                            boolean isCurrTracker = jsonDevice.getBoolean("isCurrent");
                            Log.d(TAG, "isCurrentTracker=" + isCurrTracker);
                            button.setIsActivityTracker(true);
                            button.setCurrentTracker(isCurrTracker);
                        }

                        if (jsonDevice.has("bookmarkState")) {
                            int bookmarkState = jsonDevice.getInt("bookmarkState");
                            button.setBookmarkState(bookmarkState);
                        }
                        this.buttons.add(button);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
            }
        }
    }
}
