/*
 * Holds serializable fields for one device: name, identifiers, signal strength, current and latest
 * firmware version, group, passcode, a selection flag and a gesture mapping table. These are
 * exposed through plain accessors and through a toJson export of four of them. The no-argument
 * constructor seeds two default gesture entries and reads the newest stored firmware for model
 * "leo" through FirmwaresDataSource, falling back to a fixed version string when none is found.
 * The copy constructor copies fields from another instance without touching the database.
 */
package com.evlaria.link.entities;

import android.util.Log;

import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.ui.LinkApplication;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class BoltObject implements Serializable {

	private static final String TAG = BoltObject.class.getSimpleName();

	protected boolean updateRequired;
	protected int connectionState;
	protected String name;
	protected String uuid;
	protected String macAddress;
	protected int rssi;
	protected String firmwareVersion;
	protected String latestFirmwareVersion;
	protected int groupId;
	protected String passCode;
	private boolean isSelected;
	/**
	 * Keys are integer codes and values are Gesture ordinals, so stored values change meaning if
	 * Gesture is reordered.
	 */
	protected HashMap<Integer, Integer> gestureMappings = new HashMap<Integer, Integer>();

	public BoltObject() {
		gestureMappings.put(601, Gesture.SINGLE_PRESS.ordinal());
		gestureMappings.put(602, Gesture.LONG_PRESS.ordinal());

		// Each no-argument construction queries the database through the application context, so
		// LinkApplication's context must already be available.
		FirmwaresDataSource firmwaresDS = new FirmwaresDataSource(LinkApplication.getContext());
		Firmware latestFirmware = firmwaresDS.getFirmwareByModel("leo");

		if (latestFirmware != null)
			latestFirmwareVersion = latestFirmware.getVersionNum();
		else // just hard-code
			latestFirmwareVersion = "3.7.9";
	}

	public BoltObject(BoltObject boltObject) {
		this.updateRequired = boltObject.updateRequired;
		this.uuid = boltObject.uuid;
		this.macAddress = boltObject.macAddress;
		this.rssi = boltObject.rssi;
		this.connectionState = boltObject.connectionState;
		this.firmwareVersion = boltObject.firmwareVersion;
		// The map is shared rather than copied, so gesture changes made through either object show
		// up in both. latestFirmwareVersion is not copied and stays null in the copy.
		this.gestureMappings = boltObject.gestureMappings;
		this.groupId = boltObject.groupId;
		this.isSelected = boltObject.isSelected;
		this.passCode = boltObject.passCode;
		this.name = boltObject.name;
	}

	public String getMacAddress() {
		return macAddress;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setConnectionState(int connectionState) {
		this.connectionState = connectionState;
	}
	
	public int getConnectionState() {
		return this.connectionState;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public boolean isSelected() {
		return this.isSelected;
	}

	public boolean isUpdateRequired() {
		return updateRequired;
	}

	public HashMap<Integer, Integer> getGestureMappings() {
		return gestureMappings;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public int getGroupId() {
		return groupId;
	}

	public void setPasscode(String passcode) {
		this.passCode = passcode;
	}

	public String getPassCode() {
		return passCode;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so any null field is simply absent
			// from the output.
			json.put("macAddress", macAddress);
			json.put("name", name);
			json.put("firmwareVersion", firmwareVersion);
			json.put("uuid", uuid);
		} catch (Exception ex) {
			Log.e(TAG, "Error inside " + TAG + ".toJson - e=" + ex);
		}
		return json;
	}

}
