/*
 * Builds one Button entity, with its gesture mappings and last known location, from the "button"
 * object of a successful response. While reading mappings, it forwards group ids found in some
 * actions' extra info to BoltUtil. Parsing stops at the first missing or malformed required field,
 * so the Button keeps only what was set before that point.
 */
package com.evlaria.link.responses;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.utils.BoltUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ButtonResponse extends ButtonApiResponse {

	private static final String TAG = ButtonResponse.class.getSimpleName();
	private Button button;

	public Button getButton() {
		return button;
	}

	@Override
	public void parse(JSONObject json) {
		super.parse(json);
		// A fresh Button is created before the code check, so getButton returns a non-null, empty
		// Button when the status is not 1000.
		button = new Button();
		if (code == 1000) {
			try {
				JSONObject buttonJson = json.getJSONObject("button");
				button.setButtonId(buttonJson.getString("id"));
				button.setCreatedAt(buttonJson.getLong("created_at"));
				button.setLastTimeConnected(buttonJson.getLong("last_time_connected"));
				button.setSerialNum(buttonJson.getString("serial_number"));
				button.setUpdatedAt(buttonJson.getLong("updated_at"));
				button.setIsActivityTracker(buttonJson.getBoolean("is_activity_tracker_enabled"));
				if(buttonJson.has("battery_latest_read_time")) {
					button.setBattlastRead(buttonJson.getLong("battery_latest_read_time"));
				}
				button.setFirmwareVer(buttonJson.getString("firmware_version"));
				int linkStatus = buttonJson.getInt("link_status");
				// link_status is used as an ordinal index; a value outside the enum's range throws
				// and lands in the catch below.
				button.setLinkStatus(LinkStatus.values()[linkStatus]);
				button.setMode(ButtonType.fromInt(buttonJson.getInt("mode")));

				// Mappings are attached only after parseMappings returns; if it throws, the button
				// has no mappings but keeps every field set above.
				List<Mapping> mappings = parseMappings(buttonJson, button);
				button.setMappings(mappings);

				// extra_infos must be present as an object and is stored as its JSON text.
				button.setExtraInfos(buttonJson.getJSONObject("extra_infos").toString());
				if (buttonJson.has("last_location")) {
					JSONObject location = buttonJson.getJSONObject("last_location");
					if (location != null) {
						Location loc = new Location("");
						loc.setLatitude(location.getDouble("lat"));
						loc.setLongitude(location.getDouble("lon"));
						button.setLastLocation(loc);
					}
				}
				button.setLastTimeConnected(buttonJson.getLong("last_time_connected"));

			} catch (Exception e) {
				Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
			}
		}
	}

	/**
	 * Returns an empty list when "mappings" or its "data" array is absent, and gesture, action and
	 * extra_info are each optional per entry. Once "data" exists, the mapping list's created_at
	 * and updated_at are required.
	 */
	private List<Mapping> parseMappings(JSONObject json, Button button) throws Exception {
		List<Mapping> mappingList = new ArrayList<Mapping>();
		if (json.has("mappings")) {
			JSONObject jsonMappingList = json.getJSONObject("mappings");

			if (jsonMappingList.has("data")) {
				JSONArray data = jsonMappingList.getJSONArray("data");
				int size = data.length();

				for (int i = 0; i < size; i++) {
					JSONObject jsonMapping = data.getJSONObject(i);
					Mapping mapping = new Mapping();
					if (jsonMapping.has("gesture")) {
						int gesture = jsonMapping.getInt("gesture");
						mapping.setGesture(Gesture.values()[gesture]);
					}
					if (jsonMapping.has("action")) {
						mapping.setAction(jsonMapping.getInt("action"));
					}
					if (jsonMapping.has("extra_info")) {
						mapping.setExtraInfo(jsonMapping.getString("extra_info"));
					}

					// Actions 601 to 698 carry JSON extra info; for example, action 650 with
					// extra_info {"groupId":3} passes 3 to BoltUtil.addGroupId. Group ids are
					// forwarded as entries are read, before the whole list is known to be valid.
					if (mapping.getAction() > 600 && mapping.getAction() < 699) {
						String extraInfo = mapping.getExtraInfo();
						if (extraInfo != null && !TextUtils.isEmpty(extraInfo)) {
							JSONObject extraJson = new JSONObject(mapping.getExtraInfo());
							if (extraJson.has("groupId")) {
								int groupId = extraJson.getInt("groupId");
								BoltUtil.addGroupId(LinkApplication.getContext(), groupId);
							}
						}

					}
					mappingList.add(mapping);
				}

				button.setMappingsCreatedAt(jsonMappingList.getLong("created_at"));
				button.setMappingsUpdatedAt(jsonMappingList.getLong("updated_at"));

			}
		}
		return mappingList;
	}
}
