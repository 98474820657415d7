/*
 * Keeps the local button, mapping, firmware and config tables in step with commands sent to the
 * server. onStartCommand applies a command's bundle to the local database before the request and
 * records a push state such as EDITING, LINKING or UNLINKING. onStopCommand applies the server
 * reply: it clears push states, removes rejected links, or merges whole server lists. Each merge
 * inserts, updates or deletes local rows and announces changes on two broadcast actions. Two
 * static lists hold the latest Link and pedometer server lists, and once both have arrived they
 * are cross-checked and cleared.
 */
package com.evlaria.link.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evlaria.link.db.ButtonModelsDataSource;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.db.FirmwaresDataSource;
import com.evlaria.link.db.MappingDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.ButtonModel;
import com.evlaria.link.entities.Firmware;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Command;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.enums.PushState;
import com.evlaria.link.responses.ButtonApiResponse;
import com.evlaria.link.responses.ButtonResponse;
import com.evlaria.link.responses.EditButtonResponse;
import com.evlaria.link.responses.EditLocationResponse;
import com.evlaria.link.responses.LatestFirmwareResponse;
import com.evlaria.link.responses.ListButtonGalleryResponse;
import com.evlaria.link.responses.ListButtonResponse;
import com.evlaria.link.responses.MappingsResponse;
import com.evlaria.link.responses.PedometersListDevicesResponse;
import com.evlaria.link.responses.UnlinkButtonResponse;
import com.evlaria.link.services.FileDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the two cached lists are shared by every caller in the process.
 */
public class LocalDbUtil
{

	/**
	 * Last pedometer server list passed to mergeClientServerData; reset to null by
	 * mergeServerButtonList once it has been paired with listLinkButton.
	 */
	private static List<Button> listPedometerButton;
	/**
	 * Last Link server list; it is cross-checked against listPedometerButton only when both are
	 * non-null.
	 */
	private static List<Button> listLinkButton;
	private static final String TAG = LocalDbUtil.class.getSimpleName();

	/**
	 * Copies values from a command bundle onto a button. Most fields change only when their key is
	 * present, but mode and link status are read every time. onStartCommand calls it before insert
	 * or update, so the bundle's keys decide what gets stored.
	 */
	private static void initializeButton(Button button, Bundle b)
	{
        int mode = b.getInt("mode");

        // Bundle.getInt yields 0 for a missing key, so a missing or zero mode leaves the current
        // mode unchanged.
        if (mode > 0)
        {
            button.setMode(ButtonType.fromInt(mode));
        }

		// Any value other than -1 marks the button LINKED, including the 0 returned for a missing
		// key; only an explicit -1 keeps the current status.
		if (b.getInt("link_status") != -1)
		{
			button.setLinkStatus(LinkStatus.LINKED);
		}
		if (b.containsKey("is_activity_tracker_enabled"))  {
			button.setIsActivityTracker(b.getBoolean("is_activity_tracker_enabled"));
		}

		if (b.containsKey("device_model"))
		{
			button.setModel(b.getString("device_model", ""));
		}

		if (b.containsKey("serial_number"))
		{
			button.setSerialNum(b.getString("serial_number", ""));
		}

		if (b.containsKey("battery"))
		{
			button.setBattLastVal(b.getShort("battery", (short) 100));
		}

		if (b.containsKey("firmware_version"))
		{
			button.setFirmwareVer(b.getString("firmware_version", ""));
		}

		if (b.containsKey("extra_infos"))
		{
			button.setExtraInfos(b.getString("extra_infos",""));
		}

		// app_id is put into the button's existing extra-info JSON instead of replacing it, and
		// this happens after any extra_infos string from the same bundle has been applied.
		if (b.containsKey("app_id")){
			int appId = b.getInt("app_id");
			JSONObject extraInfoObject = button.getExtraInfos();
			if (extraInfoObject == null)
			{
				// Starts a fresh object when the button has no extra info yet.
				extraInfoObject = new JSONObject();
			}
			try {
				extraInfoObject.put("app_id",appId);
			} catch (JSONException e) {
			}
			button.setExtraInfos(extraInfoObject.toString());
		}

		if (b.containsKey("last_location"))
		{
			button.setLastLocation((Location) b.getParcelable("last_location"));
		}

	}

	/**
	 * Applies a command locally before its server request. It records a push state that
	 * onStopCommand and mergeClientServerData later read to decide whether the server reply or the
	 * local row wins.
	 */
	public static void onStartCommand(Context context, Command command, int startId, Bundle b)
	{
		String serialNumber;
		short battery;
		Button button;

		switch (command)
		{

			case EDIT:
			case LINK:

				// EDIT and LINK share one path. A known serial is updated and marked EDITING, and
				// an unknown one is inserted and marked LINKING, so a LINK for a known button
				// behaves as an edit.
				if (b != null)
				{
					serialNumber = b.getString("serial_number", "");
					ButtonsDataSource ds = new ButtonsDataSource(context);
					button = ds.getButtonBySerial(serialNumber);
					if (button != null)
					{
						button.setPushState(PushState.EDITING);

						// A missing battery key reads as 0. When the stored value is also 0, the
						// bundle is given 100, so initializeButton stores 100 rather than 0. The
						// caller's bundle is changed in place.
						battery = b.getShort("battery", (short) 0);
						if (battery == (short) 0 && button.getBattLastVal() == 0)
						{
							b.putShort("battery", (short) 100);
						}

						initializeButton(button, b);
						ds.update(button);
					}
					else
					{
						button = new Button();
						button.setPushState(PushState.LINKING);

						battery = b.getShort("battery", (short) 0);
						if (battery == (short) 0 && button.getBattLastVal() == 0)
						{
							b.putShort("battery", (short) 100);
						}

						initializeButton(button, b);
						ds.insert(button);
					}
				}

				break;

			case UNLINK:

				if (b != null)
				{
					serialNumber = b.getString("serial_number", "");
					ButtonsDataSource ds = new ButtonsDataSource(context);
					button = ds.getButtonBySerial(serialNumber);
					if (button != null)
					{
						// The row is kept, marked UNLINKED and UNLINKING, until the server
						// confirms; onStopCommand then deletes it.
						button.setLinkStatus(LinkStatus.UNLINKED);
						button.setPushState(PushState.UNLINKING);
						ds.update(button);
					}
				}
				break;

			// Replaces every mapping of the button with the list in the bundle: existing rows are
			// deleted by local id, then each new mapping is inserted. Nothing changes when the
			// serial is unknown or the bundle holds no mappings list.
			case MAPPINGS: {
				String serial = b.getString("serial_number", "");
				ButtonsDataSource ds = new ButtonsDataSource(context);
				Button btn = ds.getButtonBySerial(serial);
				if (btn != null) {
					List<Mapping> mappings = (List<Mapping>) b.getSerializable("mappings");
					if (mappings != null) {
						MappingDataSource mappingDataSource = new MappingDataSource(context);
						mappingDataSource.delete(btn.getId());
						for (Mapping mapping : mappings) {
							MappingDataSource.insert(mapping, btn.getId());
						}
						// Re-reads the button so the log shows the mappings as they are stored
						// after the insert.
						List<Mapping> testMap = ds.getButtonBySerial(serial).getMappings();
						for (Mapping mapping : testMap)
						{
							Log.d(TAG, "after insert: "+mapping.getGesture()+"_"+mapping.getAction());
						}
						broadcastToUi(context, command, serial, true);
					}
				}
				break;
			}

		}

	}

	/**
	 * Applies a server reply for a command. A LINK rejected with any code other than 1000 is
	 * handled first. Otherwise only code 1000 changes anything, and the reply is cast to the
	 * response type that matches the command.
	 */
	public static void onStopCommand(Context context, Command command, ButtonApiResponse response)
	{
		EditButtonResponse rs;
		ButtonsDataSource ds;
		if (command == Command.LINK)
		{
			rs = (EditButtonResponse) response;
			ds = new ButtonsDataSource(context);
			// A failed LINK removes the row only while it is still LINKING, that is, while it is
			// the row onStartCommand inserted for this link. A known button edited through LINK
			// keeps its row.
			if (rs.getCode() != 1000)
			{
				Button linkedButton = ds.getButtonBySerial(rs.getSerialNum());
				if (linkedButton != null && linkedButton.getPushState() == PushState.LINKING)
				{
					Log.d(TAG, "Inside " + TAG + ".onStopCommand - delete button bc server return != 1000");
					ds.delete(rs.getSerialNum());
				}
				broadcastToUi(context, command, rs.getSerialNum(), true);
				return;
			}

		}

		if (response != null)
		{

			if (response.getCode() == 1000)
			{

				switch (command)
				{

					case EDIT:

					case LINK:

						rs = (EditButtonResponse) response;
						ds = new ButtonsDataSource(context);
						Button button = ds.getButtonBySerial(rs.getSerialNum());

						if (button != null)
						{
							// Adopting the server timestamp means a later list merge compares
							// against the server's own value, so a row that is now NO_CHANGES is
							// not cloned again unless the server copy moves ahead.
							long updatedAt = button.getUpdatedAt();
							long serverUpdatedAt = rs.getUpdatedAt();
							if (updatedAt != serverUpdatedAt) {
								button.setUpdatedAt(serverUpdatedAt);
							}
							// Stores the server-side id returned for the button.
							button.setButtonId(rs.getId());
							button.setPushState(PushState.NO_CHANGES);
							ds.update(button);
							broadcastToUi(context, command, button.getSerialNum(), true);
						}

						break;

					case UNLINK:

						UnlinkButtonResponse unlinkResponse = (UnlinkButtonResponse) response;
						ds = new ButtonsDataSource(context);
						// Deletion waits for server confirmation, which is when the UNLINKING row
						// left by onStartCommand goes away.
						ds.delete(unlinkResponse.getSerialNum());
						broadcastToUi(context, command, unlinkResponse.getSerialNum(), true);
						break;

					case MAPPINGS: {
						MappingsResponse mappingsResponse = (MappingsResponse) response;
						String serialNumber = mappingsResponse.getSerialNum();
						ButtonsDataSource buttonsDataSource = new ButtonsDataSource(context);
						Button btn = buttonsDataSource.getButtonBySerial(serialNumber);
						if (btn != null) {
							MappingDataSource mds = new MappingDataSource(context);
							// Clears the pending state of the button's mappings, keyed by the
							// local row id.
							mds.updatePushState(btn.getId(), PushState.NO_CHANGES);
						}
						break;
					}
					case PEDOMETERS_LIST: {
						PedometersListDevicesResponse pedometersResponse = (PedometersListDevicesResponse) response;
						List<Button> serverList = pedometersResponse.getButtons();
						// Filters a copy so the loop can walk serverList while removing from
						// serverList2. Entries with a null model are kept; the rest are dropped
						// unless DeviceCheckerUtils accepts the model.
						List<Button> serverList2 = new ArrayList<Button>(serverList);
						for (Button b2 : serverList) {
							String model = b2.getModel();
							String serialNumber = b2.getSerialNum();
							Log.d(TAG, "devices is " + model + ", serial " + serialNumber);
							if (model != null) {
								if (!DeviceCheckerUtils.getInstance(context).isModelFromPedometer(model)) {
									serverList2.remove(b2);
								}
							}
						}
						// false selects the pedometer side of the merge: flagship serials are the
						// deletion candidates, and models, extra info and mappings are left alone.
						mergeClientServerData(context, serverList2, false);
						break;
					}
					case LIST:

						ListButtonResponse listResponse = (ListButtonResponse) response;
						List<Button> serverList = listResponse.getButtons();
						// true selects the Link side: local Link serials are the deletion
						// candidates, models are assigned from mode, extra info is copied and
						// mappings are synced.
						mergeClientServerData(context, serverList, true);
						break;

					case GET_LATEST_BOLT_FW:
					case GET_LATEST_FW:

						LatestFirmwareResponse firmwareResponse = (LatestFirmwareResponse) response;

						Firmware firmware = firmwareResponse.getFirmware();

						FirmwaresDataSource firmwaresDataSource = new FirmwaresDataSource(context);
						ButtonModelsDataSource buttonModelDs = new ButtonModelsDataSource(context);
						// Firmware rows are keyed by the local model id. A firmware whose model
						// name is not in the local model table is neither stored nor downloaded.
						ButtonModel model = buttonModelDs.getModelByName(firmware.getDeviceModel());

						if (model != null)
						{

							Firmware localFw = firmwaresDataSource.getFirmwareByModel(model.getId());

							if (localFw != null)
							{
								// Reusing the local id makes update overwrite the existing row, so
								// each model keeps one firmware row.
								firmware.setId(localFw.getId());
								firmwaresDataSource.update(firmware);
							}
							else
							{
								firmwaresDataSource.insert(firmware);
							}

							// The download runs for both new and updated firmware, and the
							// checksum is passed along with the URL.
							downloadFirmware(context, firmware.getDownloadUrl(), firmware.getChecksum(),
									firmware.getDeviceModel(), firmware.getVersionNum());
						}

						break;

					case GET_BUTTON_BY_SERIAL:

						ButtonResponse buttonResponse = (ButtonResponse) response;
						Button clientButton = buttonResponse.getButton();
						ButtonsDataSource buttonsDataSource = new ButtonsDataSource(context);
						// Here clientButton is the button from the reply, and serverButton is the
						// local row looked up by its serial.
						Button serverButton = buttonsDataSource.getButtonBySerial(clientButton.getSerialNum());
						// An unknown serial is inserted as received. A known one takes the reply's
						// mode, link status, mappings, timestamps, battery read, location and
						// extra info, and its push state is not changed.
						if (serverButton == null) {
							buttonsDataSource.insert(clientButton);
						} else {
							serverButton.setMode(clientButton.getMode());
							serverButton.setLinkStatus(clientButton.getLinkStatus());
							//Mappings
							serverButton.setMappings(clientButton.getMappings());
							serverButton.setLastTimeConnected(clientButton.getLastTimeConnected());
							serverButton.setUpdatedAt(clientButton.getUpdatedAt());
							serverButton.setBattlastRead(clientButton.getBattLastRead());
							serverButton.setLastLocation(clientButton.getLocation());
							serverButton.setUpdatedAt(clientButton.getUpdatedAt());
							serverButton.setExtraInfos(clientButton.getExtraInfoString());
							buttonsDataSource.update(serverButton);
						}

						break;
					case BUTTON_GALLERY_LIST:
						ConfigDataSource cds = new ConfigDataSource(context);
						ListButtonGalleryResponse lbgResponse = (ListButtonGalleryResponse)response;
						// Stores the gallery payload under the config key button_gallery_list.
						cds.update("button_gallery_list",lbgResponse.getData());
						break;
					case UPDATE_LOCATION:
					case UPDATE_EXTRAINFO:
						// These two commands are acknowledged like EDIT: the row adopts the server
						// timestamp and its push state is cleared.
						try {
							// Responses that are not an EditLocationResponse are ignored
							EditLocationResponse locationResponse = (EditLocationResponse) response;
							ds = new ButtonsDataSource(context);
							Button locatedButton = ds.getButtonBySerial(locationResponse.getSerialNum());

							if (locatedButton != null) {
								long updatedAt = locatedButton.getUpdatedAt();
								long serverUpdatedAt = locationResponse.getUpdatedAt();
								if (updatedAt != serverUpdatedAt) {
									locatedButton.setUpdatedAt(serverUpdatedAt);
								}
								locatedButton.setPushState(PushState.NO_CHANGES);
								ds.update(locatedButton);
							}
						}catch (Exception e){}
						break;

				}

			}
		}

	}

	/**
	 * Reconciles local buttons with one server list. The deletion set starts as the local serials
	 * for that side, and each serial reported by the server is removed from it. Each server button
	 * is inserted, copied onto the local row, or triggers a push of local changes, depending on
	 * push state and updatedAt.
	 */
	private static void mergeClientServerData(Context context, List<Button> serverList, boolean isUpdateMapping)
	{

		ButtonsDataSource ds = new ButtonsDataSource(context);
		Set<String> tobeRemoved;

		if (isUpdateMapping)
		{
			tobeRemoved = ds.getLinkButtonSerials();
		}
		else
		{
			tobeRemoved = ds.getFlagshipSerials();
		}

		Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Client list=" + tobeRemoved.toString()
				+ ", serverList.size=" + serverList.size());

		for (Button button : serverList)
		{
			// For Link lists the model string is chosen from the mode, with FL.2.1 for any mode
			// not listed. The bookmark check after insert tests these strings.
			if (isUpdateMapping)
			{
				if (button.getMode() == ButtonType.PLUTO_TRACKER)
					button.setModel("S2");
				else if (button.getMode() == ButtonType.BMW_TRACKER)
					button.setModel("B0.0.0");
				else if (button.getMode() == ButtonType.SILVRETTA_TRACKER)
					button.setModel("C1.1.0");
				else if (button.getMode() == ButtonType.SWAROVSKI_TRACKER)
					button.setModel("SC");
				else
					button.setModel("FL.2.1");
			}

			Button temp = ds.getButtonBySerial(button.getSerialNum());

			// Removing the serial from the candidate set marks it as still present on the server.
			tobeRemoved.remove(button.getSerialNum());

			Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Checking " + button.getSerialNum() + "...");

			if (temp == null)
			{
				Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Inserting new button");
				ds.insert(button);

				Log.d(TAG, "updateButtonMappings: "+button.getBookmarkState());
				// A newly inserted button with bookmark state 1, whose model begins with B0.0.0 or
				// S2, gets action 402 set on TRIPLE_PRESS through MappingUtil.
				if (button.getBookmarkState() == 1 &&
						(button.getModel() != null && button.getModel().startsWith("B0.0.0") ||
								button.getModel() != null && button.getModel().startsWith("S2"))){

					Mapping currentMapping = new Mapping();
					currentMapping.setAction(402);
					currentMapping.setGesture(Gesture.TRIPLE_PRESS);
					MappingUtil.getInstance(context).updateMappingWithGesture(currentMapping,Gesture.TRIPLE_PRESS,button.getSerialNum(),"set_mapping", null);

				}

				broadcastDbChanged(context, Command.LINK, button.getSerialNum());
				broadcastToUi(context, Command.LINK, button.getSerialNum(), true);

			}

			else
			{
				long serverUpdatedAt = button.getUpdatedAt();
				long updatedAt = temp.getUpdatedAt();
				boolean isModeChanged = false;
				// Modes are compared by numeric value; the flag reaches the UI only on the update
				// path below.
				if (button.getMode().getValue() != temp.getMode().getValue())
				{
					isModeChanged = true;
				}
				boolean changed = false;

				Log.d(TAG, "Inside " + TAG
						+ ".mergeClientServerData - updatedAt=" + updatedAt
						+ ", serverUpdatedAt=" + serverUpdatedAt + ", pushState=" + temp.getPushState());

				// Example with local updatedAt 100. A flagship-tracker-only server button at 100
				// or later copies only its tracker flags. Otherwise, a NO_CHANGES row with server
				// 120 takes the server data. A row with pending changes and server exactly 100
				// pushes an EDIT. A pending row with server 120 matches no branch.
				if (button.isFlagshipTrackerOnly() && serverUpdatedAt >= updatedAt)
				{
					temp.setIsActivityTracker(button.isActivityTracker());
					temp.setCurrentTracker(button.isCurrentTracker());
					temp.setUpdatedAt(serverUpdatedAt);
					Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - flagshipTrackerOnly="
							+ button.isFlagshipTrackerOnly());
					changed = true;
				}
				else if (temp.getPushState() == PushState.NO_CHANGES
						&& (serverUpdatedAt > updatedAt || temp.isFlagshipTrackerOnly()))
				{
					// Clone server button data but do not update push state
					// column
					changed = true;
					Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Clone button data - button=" + button.getMode());
					temp.setMode(button.getMode());
					// A model already stored locally is kept; the server model fills only an empty
					// one.
					if (temp.getModel() == null || temp.getModel().isEmpty())
					{
						temp.setModel(button.getModel());
					}
					temp.setButtonId(button.getButtonId());
					temp.setLastTimeConnected(button.getLastTimeConnected());
					temp.setUpdatedAt(button.getUpdatedAt());
					temp.setBattlastRead(button.getBattLastRead());
					if (isUpdateMapping) {
						temp.setExtraInfos(button.getExtraInfoString());
					}
					temp.setLastLocation(button.getLocation());
					temp.setUpdatedAt(serverUpdatedAt);
					temp.setCurrentTracker(button.isCurrentTracker());
					temp.setIsActivityTracker(button.isActivityTracker());
				}
				else if (temp.getPushState() != PushState.NO_CHANGES && serverUpdatedAt == updatedAt)
				{
					// Local changes are pending: push them to the server
					changed = false;

					// The bundle carries the keys initializeButton reads. link_status is the enum
					// ordinal, which is never -1, so initializeButton will always treat it as
					// LINKED.
					Bundle b = new Bundle();
					b.putString("serial_number", temp.getSerialNum());
					b.putInt("mode", temp.getMode().getValue());
					b.putBoolean("is_activity_tracker_enabled",temp.isActivityTracker());
					b.putInt("link_status", temp.getLinkStatus().ordinal());

					Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Button in local is newer");
					ButtonUtil.getInstance(context).sendCommand(Command.EDIT, b);
				}

				// Runs on every path, even when changed is false. A local row without a location
				// takes the server location and connection time and is written at once.
				if (button.getLocationString() != null && !TextUtils.isEmpty(button.getLocationString())) { // when everything equal, still need to check whether need to update location
					if (temp.getLocationString() == null || temp.getLocationString().isEmpty()) {
						temp.setLastLocation(button.getLocation());
						temp.setLastTimeConnected(button.getLastTimeConnected());
						ds.update(temp);
					}
				}

				// Only the flagship and clone branches set changed. The row is then saved, both
				// broadcasts go out, and for Link lists the mappings are reconciled.
				if (changed)
				{
					Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Updating current button");
					ds.update(temp);
					broadcastDbChanged(context, Command.EDIT, button.getSerialNum());
					broadcastToUi(context, Command.EDIT, button.getSerialNum(), isModeChanged);
					if (isUpdateMapping)
					{
						updateButtonMappings(context, temp, button);
					}
				}

			}

		}

		// Serials left in the set are absent from the server list. Rows still LINKING are kept
		// because their link request has not been answered yet.
		if (tobeRemoved.size() > 0)
		{
			for (String serial : tobeRemoved)
			{
				Button button = ds.getButtonBySerial(serial);
				if (button != null && button.getPushState() != PushState.LINKING)
				{
					Log.d(TAG, "Inside " + TAG + ".mergeClientServerData - Deleting button " + serial + " not in "
							+ (isUpdateMapping ? "Link" : "Pedometers")
							+ " server list...");
					ds.delete(serial);
					broadcastDbChanged(context, Command.UNLINK, serial);
					broadcastToUi(context, Command.UNLINK, serial, true);
				}
			}
		}


		// Caches this list for the cross-check between the Link and pedometer lists.
		if (isUpdateMapping){
			listLinkButton = serverList;
		}else {
			listPedometerButton = serverList;
		}

		// Runs once both lists have arrived since the last cross-check, in either order;
		// mergeServerButtonList clears both afterwards.
		if (listLinkButton != null && listPedometerButton != null){
			mergeServerButtonList(context);
		}
	}

	/**
	 * Sent on the command action, apart from the UI event sent by broadcastToUi; both carry the
	 * command and the serial.
	 */
	private static void broadcastDbChanged(Context context, Command command, String serialNumber)
	{
		Intent intent = new Intent();
		intent.setAction("com.evlaria.link.message.command");
		intent.putExtra("command", command);
		intent.putExtra("serial_number", serialNumber);

		context.sendBroadcast(intent);
	}

	/**
	 * is_mode_changed is true for every caller except the merge update path, where it reflects an
	 * actual mode change.
	 */
	private static void broadcastToUi(Context context, Command command, String serialNumber, boolean is_mode_changed)
	{
		Intent intent = new Intent();
		intent.setAction("com.evlaria.link.db.event");
		intent.putExtra("command", command);
		intent.putExtra("serial_number", serialNumber);
		intent.putExtra("is_mode_changed", is_mode_changed);

		context.sendBroadcast(intent);
	}

	/**
	 * Hands the four values to FileDownloader.execute in this order.
	 */
	private static void downloadFirmware(Context context, String downloadUrl, String checksum, String deviceModel, String fwVersion){
		FileDownloader fileDownloader =  new FileDownloader(context);
		fileDownloader.execute(downloadUrl,checksum, deviceModel, fwVersion);
	}

	/**
	 * Reconciles mappings after a Link button update. An empty local set takes all server
	 * mappings, and an empty server set clears the local ones. Otherwise the server set replaces
	 * the local one only when its mappingsUpdatedAt is newer. Example: local has 2 mappings at 40
	 * and server has 3 at 50, giving the 3 server mappings; at 40 or below the local 2 stay.
	 */
	private static void updateButtonMappings(Context context, Button localButton, Button serverButton){
		Log.d(TAG, "updateButtonMappings() called with: context = [" + context + "], localButton = [" + localButton + "], serverButton = [" + serverButton + "]");
		MappingDataSource mappingDataSource = new MappingDataSource(context);

		if (localButton.getMappings().size() == 0){
			for (Mapping mapping : serverButton.getMappings()){
				MappingDataSource.insert(mapping, localButton.getId());
			}
		} else if (serverButton.getMappings().size() == 0){
			mappingDataSource.delete(localButton.getId());
		} else if (serverButton.getMappingsUpdatedAt() > localButton.getMappingsUpdatedAt()){
			mappingDataSource.delete(localButton.getId());
			for (Mapping mapping : serverButton.getMappings()){
				MappingDataSource.insert(mapping, localButton.getId());
			}
		}
	}

	/**
	 * A button on both lists is refetched by serial, and the GET_BUTTON_BY_SERIAL reply then
	 * overwrites the local row. A Link button missing from the pedometer list is passed to
	 * unlinkPlutoOnLink.
	 */
	private static void mergeServerButtonList(Context context){
		Iterator<Button> pedometerListIterator = listPedometerButton.iterator();
		Iterator<Button> linkListIterator = listLinkButton.iterator();
		while (pedometerListIterator.hasNext()) {
			Button button = pedometerListIterator.next();
			if (isContain(button, listLinkButton) == true) {
				Log.d(TAG, "Inside merge pedometer list, button is on both link and pedometer, trust Link");
				/**
				 * trust link.
				 */
				Bundle b = new Bundle();
				b.putString("serial_number", button.getSerialNum());
				ButtonUtil.getInstance(context).sendCommand(Command.GET_BUTTON_BY_SERIAL, b);
			}
		}

		while (linkListIterator.hasNext()) {
			Button button = linkListIterator.next();
			if (isContain(button, listPedometerButton) == false) {
				unlinkPlutoOnLink(context, button.getSerialNum());
			}
		}

		// Clearing both lists makes the next cross-check wait for a fresh pair.
		listLinkButton = null;
		listPedometerButton = null;
	}

	/**
	 * Sends an UNLINK only when DeviceCheckerUtils reports the serial as a pedometer device. Other
	 * Link buttons absent from the pedometer list are left alone.
	 */
	private static void unlinkPlutoOnLink(Context context, String serialNumber) {
		if (DeviceCheckerUtils.getInstance(context).isDeviceFromPedometer(serialNumber)) {
			Log.d(TAG, "Inside merge pedometer list, pluto is unlink on pedometer, unlink on Link server too");
			Bundle b = new Bundle();
			b.putString("serial_number", serialNumber);
			ButtonUtil.getInstance(context).sendCommand(Command.UNLINK, b);
		}
	}

	/**
	 * Linear match on serial number; the checked button's serial must be non-null, because equals
	 * is called on it.
	 */
	private static boolean isContain(Button checkedbutton, List<Button> listButton){
		for (Button button : listButton){
			if (checkedbutton.getSerialNum().equals(button.getSerialNum())){
				return true;
			}
		}
		return false;
	}

}
