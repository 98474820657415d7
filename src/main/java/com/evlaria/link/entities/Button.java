/*
 * Models one button as a bean of identifiers, timestamps, link and push state, battery readings, a
 * location and a list of mappings; the string identifiers start empty rather than null. The last
 * location is kept as a "latitude,longitude" string and converted to and from
 * android.location.Location on demand. The extraInfos string holds JSON settings. Each reader
 * parses it anew and returns null, false or 0 when the string or key is missing or invalid. Each
 * writer parses it, changes one key and stores the whole object back as a string.
 */
package com.evlaria.link.entities;

import android.location.Location;
import android.util.Log;

import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;

import hugo.weaving.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.apache.commons.lang.StringUtils;

public class Button implements Serializable {

	private int bookmarkState = 0;
	private long id = -1;
	private String serverId = "";
	private String serialNum = "";
	private String buttonId = "";
	private long lastTimeConnected;
	private LinkStatus linkStatus = LinkStatus.UNLINKED;
	private long battLastRead;
	private long createdAt;
	private long updatedAt;
	private long mappingsCreatedAt;
	private long mappingsUpdatedAt;
	private long clientUpdatedAt;
	private boolean isCurrentTracker;
	private String lastLocationString;
	private PushState pushState = PushState.NO_CHANGES;
	private ButtonType mode = ButtonType.NONE;
	private String model;
	private String firmwareVer;
	private String extraInfos;
	private short battLastVal;
	private boolean isActivityTracker;
	private List<Mapping> mappings = new ArrayList<Mapping>();

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setButtonId(String buttonId) {
		this.buttonId = buttonId;
	}

	public String getButtonId() {
		return buttonId;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setMode(ButtonType mode) {
		this.mode = mode;
	}

	public ButtonType getMode() {
		return mode;
	}

	public void setLastTimeConnected(long lastTimeConnected) {
		this.lastTimeConnected = lastTimeConnected;
	}

	public long getLastTimeConnected() {
		return lastTimeConnected;
	}

	public void setBattlastRead(long battLastRead) {
		this.battLastRead = battLastRead;
	}

	public long getBattLastRead() {
		return battLastRead;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The long timestamp is widened to double on return, as are the client and mappings timestamps
	 * below.
	 */
	public double getCreatedAt() {
		return createdAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setClientUpdatedAt(long clientUpdatedAt) {
		this.clientUpdatedAt = clientUpdatedAt;
	}

	public double getClientUpdatedAt() {
		return clientUpdatedAt;
	}

	public void setLinkStatus(LinkStatus linkStatus) {
		this.linkStatus = linkStatus;
	}

	public LinkStatus getLinkStatus() {
		return this.linkStatus;
	}

	public void setCurrentTracker(boolean isCurrentTracker) {
		this.isCurrentTracker = isCurrentTracker;
	}

	public boolean isCurrentTracker() {
		return this.isCurrentTracker;
	}

	public void setLastLocation(Location location) {
		// A null Location clears the stored string to empty. The String overload below differs: it
		// ignores null or empty input and keeps the previous value.
		if (location != null)
			lastLocationString = location.getLatitude() + "," + location.getLongitude();
		else
			lastLocationString = "";
	}

	public void setLastLocation(String location) {
		if (location != null && !StringUtils.isEmpty(location))
			lastLocationString = location;
	}

	public String getLocationString() {
		return (lastLocationString == null ? "" : lastLocationString);
	}

	public Location getLocation() {
		Location location = null;
		if (lastLocationString != null && !StringUtils.isEmpty(lastLocationString)) {
			String[] latlng = lastLocationString.split(",");
			// Only a string with exactly one comma is converted, so "52.1,4.3" gives latitude 52.1
			// and longitude 4.3. Other shapes yield null, while a non-numeric part makes
			// parseDouble throw NumberFormatException to the caller.
			if (latlng.length == 2) {
				location = new Location("");
				location.setLatitude(Double.parseDouble(latlng[0]));
				location.setLongitude(Double.parseDouble(latlng[1]));
			}
		}
		return location;
	}

	public void setPushState(PushState pushState) {
		this.pushState = pushState;
	}

	public PushState getPushState() {
		return pushState;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getModel() {
		return model;
	}

	public void setFirmwareVer(String firmwareVer) {
		this.firmwareVer = firmwareVer;
	}

	public String getFirmwareVer() {
		return firmwareVer;
	}

	public void setIsActivityTracker(boolean isActivityTracker) {
		this.isActivityTracker = isActivityTracker;
	}

	public boolean isActivityTracker() {
		return isActivityTracker;
	}

	public void setMappings(List<Mapping> mappings) {
		// Copies the list, so later changes to the caller's list do not reach this button.
		// getMappings, however, returns the internal list itself, so edits made through it do.
		this.mappings = new ArrayList<Mapping>(mappings);
	}

	public List<Mapping> getMappings() {
		return mappings;
	}

	public void setMappingsCreatedAt(long mappingsCreatedAt) {
		this.mappingsCreatedAt = mappingsCreatedAt;
	}

	public double getMappingsCreatedAt() {
		return mappingsCreatedAt;
	}

	public void setMappingsUpdatedAt(long mappingsUpdatedAt) {
		this.mappingsUpdatedAt = mappingsUpdatedAt;
	}

	public double getMappingsUpdatedAt() {
		return mappingsUpdatedAt;
	}

	public boolean isFlagshipTrackerOnly() {
		// buttonId starts as an empty string, so a Button whose id was never set reports true
		// here.
		return buttonId.isEmpty();
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getServerId() {
		return this.serverId;
	}

	public short getBattLastVal() {
		return battLastVal;
	}

	public void setBattLastVal(short mBattLastVal) {
		this.battLastVal = mBattLastVal;
	}

	public int getBookmarkState() {
		return bookmarkState;
	}

	public void setBookmarkState(int bookmarkState) {
		this.bookmarkState = bookmarkState;
	}

	@DebugLog
	public void setExtraInfos(String extraInfos) {
		this.extraInfos = extraInfos;
	}

	@DebugLog
	public JSONObject getExtraInfos() {
		try {
			return new JSONObject(extraInfos);
		} catch (Exception ex) {
			return null;
		}
	}

	@DebugLog
	public String getExtraInfoString() {
		try {
			// parse only to check that the stored string is valid JSON
			JSONObject json = new JSONObject(extraInfos);
			return extraInfos;
		} catch (Exception ex) {
			// Reached when the stored string is null or not valid JSON.
			return null;
		}
	}

	public int getAppId() {
		int retVal = 0;
		try {
			JSONObject json = new JSONObject(this.extraInfos);
			try {
				// app_id may also come as a string
				if (json.has("app_id"))
					retVal = json.getInt("app_id");
			} catch (Exception ex) {
				// Reached only when getInt rejects the value. Android's getInt already accepts
				// numeric strings such as "7", so this path covers other forms. A parseInt failure
				// here goes to the outer catch and yields 0, the same result as a missing key or
				// unparseable extraInfos.
				String appId = json.getString("app_id");
				retVal = Integer.parseInt(appId);
			}
		} catch (Exception ex) {
			Log.w("DEBUG", "Error inside " + "getAppId" + " - e=" + ex);
		}

		return retVal;
	}

	@DebugLog
	public boolean isEnableSeparationAlert() {
		try {
			JSONObject jsonObj = new JSONObject(this.extraInfos);
			int enableSeparationAlert = jsonObj.getInt("enable_separation_alert");
			// Only the value 1 counts as enabled; 0, any other number, a missing key or
			// unparseable extraInfos all give false.
			return (enableSeparationAlert == 1 ? true : false);
		} catch (Exception ex) {
			return false;
		}
	}

	@DebugLog
	public String getAttachedName() {
		try {
			JSONObject jsonObj = new JSONObject(this.extraInfos);
			return jsonObj.getString("attached_name");
		} catch (Exception ex) {
			return null;
		}
	}

	@DebugLog
	public String getRingToneName() {
		try {
			JSONObject jsonObj = new JSONObject(this.extraInfos);
			return jsonObj.getString("ringtone_name");
		} catch (Exception ex) {
			return null;
		}
	}

	@DebugLog
	public void setEnableSeparationAlert (boolean enableSeparationAlert) {
		try {
			// getExtraInfos returns null for a missing or malformed string, so this and the other
			// extraInfos setters then start from an empty object. That drops any unparseable text
			// stored before, while valid existing keys are kept.
			JSONObject jsonObj = this.getExtraInfos();
			if(jsonObj == null) {
				jsonObj = new JSONObject();
			}
			jsonObj.put("enable_separation_alert", (enableSeparationAlert ? 1 : 0));
			this.setExtraInfos(jsonObj.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@DebugLog
	public void setAttachedName(String attachedName) {
		try {
			JSONObject jsonObj = this.getExtraInfos();
			if(jsonObj == null) {
				jsonObj = new JSONObject();
			}
			// A null name makes put remove attached_name instead of storing a null.
			jsonObj.put("attached_name", attachedName);
			this.setExtraInfos(jsonObj.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@DebugLog
	public void setRingToneName(String ringToneName) {
		try {
			JSONObject jsonObj = this.getExtraInfos();
			if(jsonObj == null) {
				jsonObj = new JSONObject();
			}
			// A null ringtone name likewise removes the key.
			jsonObj.put("ringtone_name", ringToneName);
			this.setExtraInfos(jsonObj.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@DebugLog
	public void setEnableWristFlick (boolean enableWristFlick) {
		try {
			JSONObject jsonObj = this.getExtraInfos();
			if(jsonObj == null) {
				jsonObj = new JSONObject();
			}
			// Stored as 1 or 0 so that isEnableWristFlick, which treats only 1 as true, reads it
			// back correctly.
			jsonObj.put("enable_wrist_flick", (enableWristFlick ? 1 : 0));
			this.setExtraInfos(jsonObj.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@DebugLog
	public boolean isEnableWristFlick() {
		try {
			JSONObject jsonObj = new JSONObject(this.extraInfos);
			int enableWristFlick = jsonObj.getInt("enable_wrist_flick");
			return (enableWristFlick == 1 ? true : false);
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
