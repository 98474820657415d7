/*
 * Builds a list of Button entities, each with its mappings and optional last location, from the
 * "buttons" array of a successful response. It reads the same fields as the single-button
 * response, except that firmware_version is not read and the tracker flag also sets the current
 * tracker state. A failure on one element ends the loop but keeps the buttons already added.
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

public class ListButtonResponse extends ButtonApiResponse {

	private static final String TAG = ListButtonResponse.class.getSimpleName();
	private List<Button> buttons;

	public List<Button> getButtons() {
		return buttons;
	}

	@Override
	public void parse(JSONObject json) {
        Log.e("list", json.toString());
		super.parse(json);
		// The list is created before the code check, so getButtons returns an empty list rather
		// than null on failure.
		buttons = new ArrayList<Button>();
		if (code == 1000) {
			try {
				// This local array shadows the field, so the field is reached through
				// this.buttons.
				JSONArray buttons = json.getJSONArray("buttons");
				int size = buttons.length();
				for (int i = 0; i < size; i++) {
					JSONObject o = buttons.getJSONObject(i);
					Button button = new Button();
					button.setButtonId(o.getString("id"));
					button.setCreatedAt(o.getLong("created_at"));
					button.setLastTimeConnected(o.getLong("last_time_connected"));
					button.setSerialNum(o.getString("serial_number"));
					button.setUpdatedAt(o.getLong("updated_at"));
					button.setIsActivityTracker(o.getBoolean("is_activity_tracker_enabled"));
                    // The stored flag and the current tracker state both start from the same
                    // server value.
                    button.setCurrentTracker(o.getBoolean("is_activity_tracker_enabled"));
					if(o.has("battery_latest_read_time")) {
						button.setBattlastRead(o.getLong("battery_latest_read_time"));
					}
					int  linkStatus = o.getInt("link_status");
					// Ordinal lookup; an out-of-range link_status throws, dropping this button and
					// the rest of the array.
					button.setLinkStatus(LinkStatus.values()[linkStatus]);
					button.setMode(ButtonType.fromInt(o.getInt("mode")));

					List<Mapping> mappings = parseMappings(o, button);
					button.setMappings(mappings);

					button.setExtraInfos(o.getJSONObject("extra_infos").toString());

					if (o.has("last_location")) {
						JSONObject location = o.getJSONObject("last_location");
						if (location != null) {
							Location loc = new Location("");
							loc.setLatitude(location.getDouble("lat"));
							loc.setLongitude(location.getDouble("lon"));
							button.setLastLocation(loc);
						}
					}
					button.setLastTimeConnected(o.getLong("last_time_connected"));
					// A button is added only after all its fields parse, so a half-built button
					// never enters the list; for example, if the third element lacks extra_infos,
					// the list holds the first two.
					this.buttons.add(button);
				}
				Log.d(TAG, "Size=" + this.buttons.size());
			} catch (Exception e) {
				Log.e(TAG, "Error inside " + TAG + ".parse - e=" + e);
			}
		}

	}


	/**
	 * Returns an empty list when "mappings" or "data" is missing; once "data" exists, the mapping
	 * list's created_at and updated_at are required and are read after all entries.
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

					// Actions 601 to 698 may carry JSON extra info whose groupId goes to
					// BoltUtil.addGroupId. Ids are forwarded as entries are read, so they are
					// passed on even if a later entry or the timestamps throw.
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
