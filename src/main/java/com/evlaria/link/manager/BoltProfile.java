/*
 * Runs one Bluetooth light device through multi-step flows (connect, group assignment, firmware
 * update) by loading a queue of Task values and letting doNext poll and run one step at a time.
 * Each step starts an asynchronous device command whose callback calls doNext on success or retry
 * on failure, so only one step is in flight and steps run in queue order. All steps share
 * boltDevice, currentTask, action, connectionState, groupIds and currentRetry. Outcomes go to the
 * listener through onSuccess with DONE, onFailed, onConnectionStateChanged, onRssi and
 * onOadProgress. Starting a flow replaces the queue, so any steps still pending from an earlier
 * flow are dropped.
 */
package com.evlaria.link.manager;

import android.text.TextUtils;
import android.util.Log;

import com.evlaria.ble.obfuscated.FirmwareVersions;
import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltSetup;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltAdapterRetrieveConnectedDevicesCallback;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.listener.external.BoltDeviceCallback;
import com.evlaria.bolt.listener.external.BoltDeviceOADCallback;
import com.evlaria.bolt.listener.external.BoltDeviceReadRSSICallback;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.entities.BoltObject;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.listeners.BoltProfileListener;
import com.evlaria.link.ui.LinkApplication;
import com.evlaria.link.utils.BoltUtil;
import com.evlaria.link.utils.StringUtils;

import hugo.weaving.DebugLog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class BoltProfile extends BoltObject {
	
	private static final String TAG = BoltProfile.class.getSimpleName();
	
	/**
	 * Steps a flow can queue; CONNECT, SET_GROUP_ID and OAD also serve as the action value naming
	 * the flow, and DONE reports success to the listener.
	 */
	public static enum Task { 
		SCAN, CONNECT, PREPARE, GET_NAME, GET_FW_B, GET_COLOR_STATUS, SET_GROUP_ID, REMOVE_GROUP_ID, SET_PASSCODE, GET_GROUPS, REMOVE_IF_FULL_GROUPS, DISCONNECT, DONE, OAD 
	}
	
	private BoltDevice boltDevice;
	/**
	 * Step being run; retry re-runs it and the timeouts and failure reports name it.
	 */
	private Task currentTask;
	/**
	 * Flow that filled the queue, passed with every listener report so the listener can tell flows
	 * apart.
	 */
	private Task action;
	private BoltProfileListener listener;
	/**
	 * Raw queue of Task; each public flow method replaces it and disconnect clears it.
	 */
	private ConcurrentLinkedQueue taskQueue;
	/**
	 * Brightness, color and temperature read by GET_COLOR_STATUS; blink restores this brightness,
	 * and a non-null rgbColor selects RGB mode over colorTemp.
	 */
	private int brightness;
	private RGB rgbColor;
	private int colorTemp;
	private BoltAdapterCallback boltAdapterCallback;
	private BoltAdapterRetrieveConnectedDevicesCallback adapterRetrieveCallback;
	private BoltAdapter boltAdapter;
	private boolean isBlinking;
	private Timer scanTimeout;
	private TimerTask scanTimerTask;
	private Timer setConfigTimer;
	private TimerTask setConfigTask;
	/**
	 * Group ids read by GET_GROUPS; a failed read leaves the previous value in place.
	 */
	private byte[] groupIds;
	/**
	 * Re-run count for currentTask; doTask resets it only when the step changes.
	 */
	private int currentRetry;
	/**
	 * groupId held before the last setGroupId call, used to roll back a failed assignment or as
	 * the id to remove.
	 */
	private int rollbackGroupId;
	
	private final static int MAX_RETRY = 3;
	private final static int MAX_GROUPS = 16;
	/**
	 * Both timeouts are in milliseconds: 20 s for a scan, 10 s for each group or passcode command.
	 */
	private final static int SCAN_TIMEOUT = 20 * 1000;
	private final static int SET_CONFIG_TIMEOUT = 10 * 1000;
	
	// Create a new BoltObject
	public BoltProfile(BoltProfileListener listener) {
		// Empty defaults so logging and comparisons work before a device is bound; connectionState
		// 0 means disconnected.
		this.firmwareVersion = "";
		this.macAddress = "";
		this.name = "";
		this.connectionState = 0;
		this.listener = listener;
		
		// Update gestureMappings by default functions
		this.gestureMappings.put(601, Gesture.SINGLE_PRESS.ordinal());
		// Default mappings store Gesture ordinals; addGestureMapping overwrites them because put
		// replaces the value for an existing key.
		this.gestureMappings.put(602, Gesture.LONG_PRESS.ordinal());
		
		// Configure Bolt settings
		BoltSetup.setApplicationContext(LinkApplication.getContext());
		
		ConfigDataSource configSource = new ConfigDataSource(LinkApplication.getContext());
		String userID = configSource.getConfigByKey("email");
		// TextUtils.isEmpty already covers null; any null or empty stored value falls back to the
		// fixed default ID.
		if (userID == null || TextUtils.isEmpty(userID)) {
			userID = "user@mail.example";
		}
		BoltSetup.setUserID(userID);
		
		// Obtain Bolt adapter
		this.boltAdapter = BoltAdapter.getBoltAdapter();	
	}
	
	public BoltProfile(BoltDevice boltDevice, String name, boolean updateRequired, BoltProfileListener listener) {
		this(listener);
		
		this.name = name;
		this.macAddress = boltDevice.getAddress();
		// uuid is set to the MAC address, the same key onDeviceFound matches against.
		this.uuid = this.macAddress;
		this.boltDevice = boltDevice;
		this.updateRequired = updateRequired;
		this.connectionState = 0;
		this.listener = listener;
	}
	
	public BoltDevice getBoltDevice() {
		return boltDevice;
	}	
	
	public void setBoltDevice(BoltDevice boltDevice) {
		this.boltDevice = boltDevice;
	}
	
	public void addGestureMapping(int action, Gesture gesture) {
		gestureMappings.put(action, gesture.ordinal());		
	}
	
	@Override
	public void setGroupId(int groupId) {
		// The old value is saved before the overwrite, so calling this twice keeps only the most
		// recent previous id.
		this.rollbackGroupId = this.groupId;
		this.groupId = groupId;
	}
	
	// This method starts scanning to find the Bolt
	private void startScan() {
		Log.d(TAG, "Inside " + TAG + ".startScan");

		// Cleared so the scan timeout can tell whether a matching device arrived within the limit.
		boltDevice = null;
		
		// Create the callback for the scan
		boltAdapterCallback = new BoltAdapterCallback() {
			
			@Override
			public void onDiscovered(BoltDevice device, int rssi) {
				stopScanTimeout();
				onDeviceFound(device);
			}
			
			@Override
			public void onDidStopScanningUnexpectedly() {
				// Do nothing
			}
			
			@Override
			public void onBluetoothStateChanged(int state) {
				// Do nothing
			}
		};
		
		// Assign the callback to be executed
		boltAdapter.setCallback(boltAdapterCallback);	
		    	
		// This BoltObject can be already paired by the phone, we can check this first
		adapterRetrieveCallback = new BoltAdapterRetrieveConnectedDevicesCallback() {
					
			@Override
			public void onCompleted(List<BoltDevice> devices) {
				// Already-connected devices are checked first; onDeviceFound ignores each one
				// whose address differs from macAddress.
				Log.d(TAG, "Inside " + TAG + ".retrieveConnectedBolts - size=" + devices.size());
				for (BoltDevice boltDevice : devices) {
					// Look for a device matching macAddress
					onDeviceFound(boltDevice);
				}
			}
		};
		
		// Check the devices that are already connected
		boltAdapter.retrieveConnectedDevices(adapterRetrieveCallback);
		    	
		// start scan
		boltAdapter.startScan();
		
		// Start timeout
		startScanTimeout();
	}
	
	private void stopScan() {
		Log.d(TAG, "Inside " + TAG + ".stopScan");
		
		boltAdapter.stopScan();
		stopScanTimeout();
	}
	
	private void onDeviceFound(BoltDevice boltDevice) {
		Log.d(TAG, "Inside " + TAG + ".onDeviceFound - macAddress=" + boltDevice.getAddress());
		// Matching is by MAC address, ignoring case.
		if (boltDevice.getAddress().equalsIgnoreCase(macAddress)) {
			// Get the Bolt instance
			Log.d(TAG, "Inside " + TAG + ".onDeviceFound - Found candidate, move to next step");
			this.boltDevice = boltDevice;	
			// Cancel timeout
			stopScan();
			doNext();
		}
	}
	
	private void startScanTimeout() {
		// Cancels any earlier timer so only one timeout is pending.
		stopScanTimeout();

		scanTimeout = new Timer();
	
		scanTimerTask = new TimerTask() {          
	        public void run() {  
	        	// Stop scan
	        	stopScan();
	        	// No match within 20 s: re-runs SCAN after 1 s while retries remain, otherwise
	        	// reports failure twice, once for the current step and once as DONE, so the
	        	// listener sees the flow end.
	        	if (boltDevice == null) {
	        		if (canRetry()) {
	        			Log.e(TAG, "Inside " + TAG + ".startScanTimeout - Device not found, retry after 1 second");
	        			try {
	        			    Thread.sleep(1000);
	        			} catch(Exception e) {
	        				
	        			}
	        			retry();
	        		} else {
		        		Log.e(TAG, "Inside " + TAG + ".startScanTimeout - Device not found");
		        		if (listener != null) {
		        			listener.onFailed(macAddress, currentTask, action);
		        			listener.onFailed(macAddress, Task.DONE, action);
		        		}
	        		}
	        	} else {	        		
	        		doNext();
	        	}
	        }  
		};  
		
		scanTimeout.schedule(scanTimerTask, SCAN_TIMEOUT);
	}
	
	private void stopScanTimeout() {
		if (scanTimeout != null) {
			scanTimeout.cancel();
		}
		if (scanTimerTask != null) {
			scanTimerTask.cancel();
		}
	}

	/**
	 * After 10 s this only reports onFailed for currentTask; the command is not cancelled, and a
	 * late callback still calls stopSetConfigTimeout and doNext.
	 */
	private void startSetConfigTimeout() {
		stopSetConfigTimeout();

		setConfigTimer = new Timer();
	
		setConfigTask = new TimerTask() {          
	        @Override
			public void run() {  
        		Log.d(TAG, "Inside " + TAG + ".startSetConfigTimeout task=" + currentTask + " has been timeout");
        		
        		if (listener != null) {
        			listener.onFailed(macAddress, currentTask, action);
        		}
	        }

		};  
		
		Log.d(TAG, "Inside " + TAG + ".startSetConfigTimeout for task=" + currentTask);
		setConfigTimer.schedule(setConfigTask, SET_CONFIG_TIMEOUT);
	}
	
	private void stopSetConfigTimeout() {		
		Log.d(TAG, "Inside " + TAG + ".stopSetConfigTimeout");
		if (setConfigTask != null) {
			setConfigTask.cancel();
		}
		if (setConfigTimer != null) {
			setConfigTimer.cancel();
		}
	}
	
	/**
	 * With groupId > 0 the queue reads groups, frees a slot if needed, assigns, then sets the
	 * passcode; CONNECT and PREPARE are added only when a device is bound but not READY. With
	 * groupId <= 0 only REMOVE_GROUP_ID runs, and doTask then removes rollbackGroupId.
	 */
	public void startSetGroupId() {
		Log.d(TAG, "Start Setting Group FLOW for " + name + ", address=" + macAddress);
		// Setting group Id flow
		// 0. CONNECT and PREPARE if the device is not ready
		// 1. GET GROUPS
		// 2. REMOVE IF IT IS FULL GROUPS
		// 3. SET GROUP ID
		// 4. SET PASSCODE
		// => DONE
		this.action = Task.SET_GROUP_ID;
		this.taskQueue = new ConcurrentLinkedQueue();
		if (this.groupId > 0) {
			if (this.boltDevice != null && this.boltDevice.getState() != BoltDeviceState.READY) {
				taskQueue.offer(Task.CONNECT);
				taskQueue.offer(Task.PREPARE);
			}
			this.taskQueue.offer(Task.GET_GROUPS);
			this.taskQueue.offer(Task.REMOVE_IF_FULL_GROUPS);		
			this.taskQueue.offer(Task.SET_GROUP_ID);		
			this.taskQueue.offer(Task.SET_PASSCODE);
			this.taskQueue.offer(Task.DONE);
		} else {
			this.taskQueue.offer(Task.REMOVE_GROUP_ID);
			this.taskQueue.offer(Task.DONE);
		}

		doNext();
	}
	
	/**
	 * Drops brightness to 0, blocks the calling thread 500 ms, then restores the stored
	 * brightness; skipped while the device is in OAD mode, and neither command waits for its
	 * result.
	 */
	public void blink() {
		Log.d(TAG, "Start Blinking FLOW for " + name + ", address=" + macAddress + ", rgb=" + rgbColor + ", temperature=" + colorTemp);
		if (!isBlinking) {
			if (boltDevice.getState() != BoltDeviceState.OAD) {
				try {
					isBlinking = true;	
					startSetBoltBrightness(0);
					Thread.sleep(500);
					startSetBoltBrightness(brightness);
					isBlinking = false;	
		        } catch(Exception ex) {
		        	Thread.currentThread().interrupt();
		        }
			}
		}
	}
	
		
	/**
	 * Example: 16 stored ids means groupIds[0] is removed and removeGroupId's callback continues
	 * the flow; 15 or fewer, or no read, goes straight on.
	 */
	private void removeIfFullGroups() {
		if (groupIds != null) {
			if (groupIds.length >= MAX_GROUPS) {
				removeGroupId(groupIds[0]);
			} else {
				doNext();
			}
		} else {
			doNext();
		}
	}
	
	/**
	 * A step may send commands only when a device is bound, connectionState is non-zero and the
	 * device reports READY.
	 */
	private boolean canPass() {
		Log.d(TAG, "Inside " + TAG + ".canPass - boltDevice=" + boltDevice + ", deviceState=" + (boltDevice == null ? "" : boltDevice.getState()) + ", state=" + connectionState);
		return this.boltDevice != null && this.connectionState != 0 && this.boltDevice.getState() == BoltDeviceState.READY;
	}
	
	/**
	 * Unlike the other steps, a device that cannot pass skips this step instead of failing, and
	 * the callback continues whatever the result.
	 */
	private void removeGroupId(final int groupId) {
		if (!canPass()) {
			doNext();
		} else {
			Log.d(TAG, "Inside " + TAG + ".removeGroupId - Removing groupId=" + groupId);
			startSetConfigTimeout();
			boltDevice.removeGroup((byte) groupId, new BoltDeviceActionCallback() {		
				@Override
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					stopSetConfigTimeout();
					Log.d(TAG, "Inside " + TAG + ".removeGroupId - id=" + groupId + ". Result=" + error);
					doNext();
				}
			});
		}
	}
	
	private void startGetGroupIds() {
		// Failing here reports onFailed and does not call doNext, so the flow stops at this step.
		if (!canPass()) {
			if (listener != null) {
				listener.onFailed(macAddress, Task.GET_GROUPS, action);
			}
		} else {
			startSetConfigTimeout();
			boltDevice.getGroups(new BoltDeviceActionCallback() {		
				@Override
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					stopSetConfigTimeout();
					if (error == BoltDeviceActionResult.SUCCESS) {
						groupIds = (byte[]) actionData.get(BoltDeviceActionKeys.GET_GROUPS_LIST);
						
						if (groupIds != null) {
							Log.d(TAG, "Inside " + TAG + ".getGroups - startGetGroupIds=" + Arrays.toString(groupIds));
						}
					} else {
						Log.d(TAG, "Error inside " + TAG + ".startGetGroupIds - error=" + error);
					}
					
					doNext();
				}
			});
		}
	}
	
	private void doSetGroupId(final int groupId) {
		if (!canPass()) {
			if (listener != null) {
				listener.onFailed(macAddress, Task.SET_GROUP_ID, action);
			}
		} else {
			Log.d(TAG, "Inside " + TAG + ".doAssignGroupId - groupId=" + groupId);
			startSetConfigTimeout();
			boltDevice.assignGroup((byte) groupId, new BoltDeviceActionCallback() {		
				@Override
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					stopSetConfigTimeout();
					if (error == BoltDeviceActionResult.SUCCESS) {
						Log.d(TAG, "Inside " + TAG + ".doAssignGroupId succeeded - groupId=" + groupId);
						doNext();
					} else {
						Log.d(TAG, "Error inside " + TAG + ".doAssignGroupId - error=" + error);
						// retry itself reports onFailed when retries run out; a false result
						// additionally restores the group id set before this flow.
						if (!retry()) {
							BoltProfile.this.groupId = rollbackGroupId;
						}
					}
				}
			});
		}
	}
	
	private void startSetPasscode() {
		if (!canPass()) {
			if (listener != null) {
				listener.onFailed(macAddress, Task.SET_PASSCODE, action);
			}
		} else {
			this.startSetConfigTimeout();
			// passCode is a hex string turned into the bytes sent to the device.
			byte[] passcode = StringUtils.hexStringToByteArray(this.passCode);
			Log.d(TAG, "Inside " + TAG + ".startSetPasscode - passcode=" + passcode);
			boltDevice.setPasscode(passcode, new BoltDeviceActionCallback() {		
				@Override
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					stopSetConfigTimeout();
					if (error == BoltDeviceActionResult.SUCCESS) {
						Log.d(TAG, "Inside " + TAG + ".startSetPasscode succeeded");
						doNext();					
					} else {
						Log.d(TAG, "Error inside " + TAG + ".startSetPasscode - error=" + error);
						retry();
					}
				}
			});
		}
	}
	
	/**
	 * Brightness is cast to byte, so 200 becomes -56 as a Java byte with the same 8 bits; results
	 * are ignored, and nothing is sent when canPass fails.
	 */
	private void startSetBoltBrightness(final int brightness) {
		if (canPass()) {
			if (rgbColor != null) {
				boltDevice.setRGBColor(rgbColor, (byte) brightness, true, new BoltDeviceActionCallback() {
					
					@Override
					public void onActionCompletion(BoltDevice boltDevice, BoltDeviceActionResult boltDeviceError, Map<BoltDeviceActionKeys, Object> actionData) { }
				});
			} else {
				boltDevice.setColorTemperature((short) colorTemp, (byte) brightness, true, new BoltDeviceActionCallback() {	
					@Override
					public void onActionCompletion(BoltDevice boltDevice, BoltDeviceActionResult boltDeviceError, Map<BoltDeviceActionKeys, Object> actionData) { }
				});
			}
		}
		
	}
	
	/**
	 * CONNECT and PREPARE skip themselves when the device is already at or past that state, so
	 * calling this on a ready device only reads data.
	 */
	public void connect() {
		Log.d(TAG, "Start Connect FLOW for " + name + ", address=" + macAddress);
		// Connection flow
		// 1. CONNECT
		// 2. PREPARE
		// 3. GET FW B
		// 4. GET COLOR STATUS
		// 5. GET BOLT NAME
		// => DONE
		
		this.action = Task.CONNECT;
		this.taskQueue = new ConcurrentLinkedQueue();
		this.taskQueue.offer(Task.CONNECT);
		this.taskQueue.offer(Task.PREPARE);
		this.taskQueue.offer(Task.GET_FW_B);
		this.taskQueue.offer(Task.GET_COLOR_STATUS);
		this.taskQueue.offer(Task.GET_NAME);
		this.taskQueue.offer(Task.DONE);
		doNext();
	}
	
	/**
	 * OAD runs first and needs connectionState non-zero, so the device must already be connected;
	 * the later steps reconnect afterwards.
	 */
	public void updateFirmware() {
		Log.d(TAG, "Start OAD FLOW for " + name + ", address=" + macAddress);
		// Firmware update flow
		// 1. OAD
		// 2. CONNECT
		// 3. PREPARE
		// 4. GET FW B
		// => DONE
		this.action = Task.OAD;
		this.taskQueue = new ConcurrentLinkedQueue();
		this.taskQueue.offer(Task.OAD);
		this.taskQueue.offer(Task.CONNECT);
		this.taskQueue.offer(Task.PREPARE);
		this.taskQueue.offer(Task.GET_FW_B);
		this.taskQueue.offer(Task.DONE);
		doNext();
	}
	
	private void doNext() {
		// A null or empty queue does nothing; otherwise the head step starts and its callback
		// calls doNext again, keeping one step in flight.
		if (this.taskQueue == null || this.taskQueue.size() == 0) {
		} else {
			Task task = (Task) this.taskQueue.poll();
			if (task != null) {
				doTask(task);
			}
		}
	}
	
	private void doTask(Task task) {
		Log.d(TAG, "Do " + task + ", name=" + name + ", address=" + macAddress + ", action=" + action + ", state=" + (boltDevice != null ? boltDevice.getState() : "Bolt device is NULL"));
		
		// Sync connection state: 0 = disconnected, 1 = connecting, 2 = connected
		if (boltDevice != null) {
			BoltDeviceState deviceState = boltDevice.getState(); 
			if (deviceState == BoltDeviceState.CONNECTED) {
				connectionState = 2;
			} else if (deviceState == BoltDeviceState.DISCONNECTED) {
				connectionState = 0;
			} else if (deviceState == BoltDeviceState.CONNECTING) {
				connectionState = 1;
			}
		}
		if (task != null) {
			// retry calls doTask with the same task, so the counter survives re-runs and resets
			// only when a new step begins.
			if (task != currentTask) {
				this.currentRetry = 0;
			}
			currentTask = task;
			switch (task) {
				case SCAN:
					// Scan to look for the bolt matching the current device
					startScan();
					break;
				case GET_NAME:
					// get name of Bolt
					getBoltDeviceName();
					break;
				case CONNECT:
					// connect
					doConnect();
					break;
				case PREPARE:
					prepare();
					break;
				case GET_FW_B:
					// Read firmware B version
					getFirmwareBVersion();
					break;
				case GET_COLOR_STATUS:
					// Read current color status
					getBoltColorStatus();
					break;
				case SET_GROUP_ID:
					doSetGroupId(this.groupId);
					break;
				case REMOVE_GROUP_ID:
					if (groupId > 0) {
						removeGroupId(groupId);
					} else {
						removeGroupId(rollbackGroupId);
					}
					break;
				case GET_GROUPS: 
					startGetGroupIds();
					break;
				case REMOVE_IF_FULL_GROUPS: 
					removeIfFullGroups();
					break;
				case SET_PASSCODE:
					startSetPasscode();
					break;
				case OAD: 
					doUpdateFirmware();
					break;
				case DONE: 
					// The queue is now empty, so later doNext calls do nothing until a new flow
					// starts.
					if (listener != null) {
						this.listener.onSuccess(macAddress, task, action);
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Example: attempts run with currentRetry 0, 1, 2 and 3, so a step is tried four times before
	 * retry reports failure.
	 */
	private boolean canRetry() {
		return this.currentRetry < MAX_RETRY;
	}

	@DebugLog
	private boolean retry() {
		if (!canRetry()) {
			Log.d(TAG, "Inside " + TAG + ".retry - currentTask=" + currentTask + ", currentRetry=" + currentRetry + ". Reached maximum retry.");
			if (listener != null) {
				listener.onFailed(macAddress, currentTask, action);
			}
			return false;
		} else {
			Log.d(TAG, "Inside " + TAG + ".retry - currentTask=" + currentTask + ", currentRetry=" + currentRetry);
			currentRetry++;
			doTask(currentTask);
			return true;
		}
	}
	
	private void doUpdateFirmware() {
		Log.d(TAG, "Inside " + TAG + ".doUpdateFirmware - address=" + macAddress + ", name=" + name + ", device=" + boltDevice + ", state=" + connectionState);
		// Sends firmware as image B; progress is forwarded to the listener, and on success
		// updateRequired is cleared, OAD success is reported, and after 200 ms the queue continues
		// with CONNECT.
		if (boltDevice != null && this.connectionState != 0) {
			try {
				byte[] firmwareData = BoltUtil.getFirmwareData();
				if (firmwareData != null) {
					boltDevice.updateFirmware(firmwareData, BoltOADMode.ImageB, false, 
							new BoltDeviceOADCallback() {
						
						@Override
						public void onUpdateOADProgress(BoltDevice device, byte progress) {
							listener.onOadProgress(macAddress, progress);
							Log.d(TAG, "OAD progress - name=" + name + ", progress=" + progress);
						}
					}, 
						
							new BoltDeviceActionCallback() {
						
						@Override
						public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
							Log.d(TAG, "OAD result=" + error + ", name=" + name);
							if (error == BoltDeviceActionResult.SUCCESS) {
								updateRequired = false;
								listener.onSuccess(macAddress, Task.OAD, action);
								try {
									Thread.sleep(200);
								} catch(Exception e) {}								
								doNext();
							} else {
								retryOad();
							}
						}
					});
				} else {
					Log.e(TAG, "Error inside " + TAG + "doUpdateFirmware - address=" + macAddress + ", name=" + name + ". e=Firmware data is NULL");
					listener.onFailed(macAddress, Task.OAD, Task.OAD);
				}

			} catch(Exception e) {
				Log.e(TAG, "Error inside " + TAG + "doUpdateFirmware - address=" + macAddress + ", name=" + name + ". e=" + e);
			}
		} else {
			if (listener != null) {
				listener.onFailed(macAddress, Task.OAD, action);
			}
		}
	}
	
	/**
	 * If the device is still READY or in OAD mode, the queue is kept and retry re-runs OAD.
	 * Otherwise the queue is rebuilt for a full reconnect, update and reconnect, and currentTask
	 * becomes SCAN so retry starts a scan for macAddress. doTask then sees no step change and
	 * keeps the retry count.
	 */
	private void retryOad() {
		try {
			BoltDeviceState state = boltDevice.getState();
			Log.d(TAG, "Inside " + TAG + ".doUpdateFirmware - OAD failed, state=" + state + ", retry after 1 second.");
			Thread.sleep(1000);
			
			if (state == BoltDeviceState.READY || state == BoltDeviceState.OAD) {
	
			} else {
				this.taskQueue = new ConcurrentLinkedQueue();
				this.taskQueue.offer(Task.CONNECT);
				this.taskQueue.offer(Task.PREPARE);
				this.taskQueue.offer(Task.OAD);
				this.taskQueue.offer(Task.CONNECT);
				this.taskQueue.offer(Task.PREPARE);
				this.taskQueue.offer(Task.GET_FW_B);
				this.taskQueue.offer(Task.GET_COLOR_STATUS);
				this.taskQueue.offer(Task.GET_NAME);
				this.taskQueue.offer(Task.DONE);

				this.currentTask = Task.SCAN;
			}
			if (!retry()) {
				// When retries are exhausted, retry has already reported the current step, and the
				// OAD failure is reported as well.
				listener.onFailed(macAddress, Task.OAD, action);
			}
		} catch(Exception e) {
			
		}
	}	
	
	/// mark: - Core Command
	private void doConnect() {
		if (this.boltDevice != null) {
			BoltDeviceState state = boltDevice.getState();
			
			// Already connected, preparing or ready devices skip straight to the next step; with
			// no bound device nothing is sent or reported.
			if (state == BoltDeviceState.CONNECTED || state == BoltDeviceState.READY || state == BoltDeviceState.PREPARING) {
				doNext();
			} else {			
				Log.d(TAG, "Inside " + TAG + ".doConnect - address=" + boltDevice.getAddress());
				// Registers the disconnect handler before connecting so drops during later steps
				// are caught.
				boltDevice.setCallback(mBoltDeviceCallback);	
				this.connectionState = 1;
				if (this.listener != null) {
					this.listener.onConnectionStateChanged(boltDevice.getAddress(), 1);
				}
				boltDevice.connect(new BoltDeviceActionCallback() {
					
					@Override
					public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
						if (error == BoltDeviceActionResult.SUCCESS) {
							Log.d(TAG, "Inside " + TAG + ".doConnect - address=" + boltDevice.getAddress() + ". Succeeded");
							connectionState = 2;
							doNext();
						} else {
							connectionState = 0;
							// disconnect clears the queue and reports state 0, ending the flow
							// without an onFailed report.
							disconnect();
						}
					}
				});
			}
		}
	}
	
	/*
	 *  Prepare to communicate with the BoltObject Device
	 */
	private void prepare() {
		if (boltDevice != null) {			
			BoltDeviceState state = boltDevice.getState();
			// READY skips ahead; CONNECTED runs prepare and waits 500 ms after success before the
			// next step; any other state is only logged and the flow halts.
			if (state == BoltDeviceState.READY) {
				doNext();
			} else if (state == BoltDeviceState.CONNECTED) {
				boolean ret = boltDevice.prepare(new BoltDeviceActionCallback() {

					@Override
					public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
						if (error == BoltDeviceActionResult.SUCCESS) {
							try
				        	{
				        	    Thread.sleep(500);
				        	    doNext();
				        	} catch(InterruptedException ex) {
				        	    ex.printStackTrace();
				        	    Thread.currentThread().interrupt();
				        	}
						} else {
							Log.e(TAG, "Failed to prepare to BoltObject Device - macAddress=" + device.getAddress() + ", error=" + error);
							if (!retry()) {
								if (listener != null) {
									listener.onFailed(macAddress, currentTask, action);
								}
							}
						}
						
					}
				});
				Log.d(TAG, "Inside " + TAG + ".prepare - address=" + boltDevice.getAddress() + ", ret=" + ret);
				// A false return means the command was not started, so no callback will arrive and
				// failure is reported at once.
				if (!ret) {
					if (listener != null) {
						listener.onFailed(macAddress, currentTask, action);
					}
				}
			} else {
				Log.e(TAG, "Error inside " + TAG + ".prepare - state=" + state);
			}
		}
	}
	
	/// Callback for the image B firmware version.
	BoltDeviceActionCallback mFwCallback = new BoltDeviceActionCallback() {

		public void onActionCompletion(BoltDevice boltDevice,
				BoltDeviceActionResult error,
				Map<BoltDeviceActionKeys, Object> actionData) {
			if (error == BoltDeviceActionResult.SUCCESS) {
				
				// The version is compared part by part as numbers. For example, "0.0.9" is less
				// than "0.0.36", so an update is flagged. A missing value key leaves
				// firmwareVersion unchanged and the flow still goes on.
				String firmwareB = "";
				if (actionData.containsKey(BoltDeviceActionKeys.GET_IMAGE_B_FIRMWARE_VERSION_VALUE)) {
					firmwareB = (String) actionData.get(BoltDeviceActionKeys.GET_IMAGE_B_FIRMWARE_VERSION_VALUE);
					firmwareVersion = firmwareB;
					Log.d(TAG, "Inside " + TAG + ".mFwCallback - firmwareB=" + firmwareB);
					int order;
					try {
						order = FirmwareVersions.compareVersions(firmwareB, latestFirmwareVersion);
					} catch (RuntimeException e) {
						// a version with no number to compare falls back to text order
						order = firmwareB.compareTo(latestFirmwareVersion);
					}
					// Only an older version sets updateRequired; it is never cleared here, so a
					// flag set earlier stays true.
					if (order < 0) {
						updateRequired = true;
					}
				}
				
				doNext();
			} else {
				retry();
			}
		}
	};
	
	/*
	 *  Get Firmware B version
	 */	
	private void getFirmwareBVersion() {
		if (boltDevice != null) {
			BoltDeviceState state = boltDevice.getState();
			// In OAD mode the device is marked for update and reported as connected, but doNext is
			// not called, so the queue stops here.
			if (state == BoltDeviceState.OAD) {
				updateRequired = true;
				if (listener != null) {
					listener.onConnectionStateChanged(boltDevice.getAddress(), 2);
				}
			} else {
				Log.d(TAG, "Inside " + TAG + ".getFirmwareBVersion - address=" + boltDevice.getAddress());
				boltDevice.getImageBFirmwareVersion(mFwCallback);
			}
		}
	}
	
	/*
	 *  Get the current color and brightness status
	 */	
	private void getBoltColorStatus() {
		if (!canPass()) {
			if (listener != null) {
				listener.onFailed(macAddress, Task.GET_COLOR_STATUS, action);
			}
		} else {
			boltDevice.getColorStatus(
					new BoltDeviceActionCallback() {
				
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					if (error == BoltDeviceActionResult.SUCCESS) {
						Byte brightnessValue = (Byte) actionData.get(BoltDeviceActionKeys.GET_COLOR_STATUS_BRIGHTNESS);
						// Brightness is unboxed from a Byte; rgbColor is set only in RGB mode and
						// is never reset, so once an RGB status is read startSetBoltBrightness
						// keeps using RGB.
						brightness =  brightnessValue;
						BoltColorMode mode = (BoltColorMode) actionData.get(BoltDeviceActionKeys.GET_COLOR_STATUS_MODE);
						if (mode == BoltColorMode.RGB) {
							rgbColor = (RGB) actionData.get(BoltDeviceActionKeys.GET_COLOR_STATUS_VALUE);
						} else {
							Short temp = (Short) actionData.get(BoltDeviceActionKeys.GET_COLOR_STATUS_VALUE);
							colorTemp = temp;
						}
						doNext();
					} else {
						retry();
					}
				}
			});	
		}
	}
	
	public void getBoltDeviceName() {
		if (!canPass()) {
			listener.onFailed(macAddress, Task.GET_NAME, action);
		} else {
			Log.d(TAG, "Inside " + TAG + ".getName - address=" + boltDevice.getAddress() + ", state=" + boltDevice.getState());
			boltDevice.getName(
					new BoltDeviceActionCallback() {
				@Override
				public void onActionCompletion(BoltDevice device, BoltDeviceActionResult error, Map<BoltDeviceActionKeys, Object> actionData) {
					if (error == BoltDeviceActionResult.SUCCESS) {
						String receivedName = (String) actionData.get(BoltDeviceActionKeys.GET_NAME_VALUE);
						// An empty received name keeps the stored one; success also reports state
						// 2, since this is the last connect step before DONE.
						if (!TextUtils.isEmpty(receivedName)) {
							name = receivedName;
						}
						if (listener != null) {
							listener.onConnectionStateChanged(boltDevice.getAddress(), 2);
						}
						doNext();
					} else {
						Log.e(TAG, "Failed to get name BoltObject Device - macAddress=" + device.getAddress() + ", error=" + error);
						retry();
					}
				}
			});
		}
	}
	
	public void startReadRssi() {
		if (boltDevice != null && boltDevice.getState() != BoltDeviceState.DISCONNECTED) {
			Log.d(TAG, "Inside " + TAG + ".startReadRssi");
			boltDevice.readRSSI(new BoltDeviceReadRSSICallback() {
				
				@Override
				public void onCompleted(BoltDevice device, int rssi) {
					if (listener != null) {
						listener.onRssi(macAddress, rssi);
					}
				}
			});
		} else {
			Log.d(TAG, "Inside " + TAG + ".startReadRssi - Cannot read Rssi");
			if (listener != null) {
				// -1000 is reported when no reading can be taken, which the listener must treat
				// apart from real values.
				listener.onRssi(macAddress, -1000);
			}
		}
	}
	
	public void disconnect() {
		if (boltDevice != null) {
			boltDevice.disconnect();
			connectionState = 0;
			// Clearing the queue means any late callback's doNext finds nothing left to run.
			if (this.taskQueue != null) {
				this.taskQueue.clear();
			}
			if (listener != null) {
				listener.onConnectionStateChanged(boltDevice.getAddress(), 0);
			}
		}
	}
	
	private BoltDeviceCallback mBoltDeviceCallback = new BoltDeviceCallback() {
		
		@Override
		public void onDisconnectUnexpectedly(BoltDevice device) {
			connectionState = 0;
			// A drop during OAD goes to retryOad; otherwise state 0 is reported, and the group
			// flow also gets onFailed for the step it was on.
			if (currentTask == Task.OAD) {
				retryOad();
			} else {
				if (listener != null) {
					listener.onConnectionStateChanged(device.getAddress(), 0);
					if (action == Task.SET_GROUP_ID) {
						listener.onFailed(device.getAddress(), currentTask, action);
					}
				}
			}
		}
	};
	
	public void fromJson(JSONObject object) {
		// Only keys present overwrite fields; if reading one key throws, keys read before it stay
		// set and later ones are skipped.
		try {
			if (object.has("macAddress")) {
				this.macAddress = object.getString("macAddress");
			}
			if (object.has("name")) {
				this.name = object.getString("name");
			}
			if (object.has("firmwareVersion")) {
				this.firmwareVersion = object.getString("firmwareVersion");
			}
			if (object.has("uuid")) {
				this.uuid = object.getString("uuid");
			}
		} catch(Exception e) {
			Log.e(TAG, "Error inside " + TAG + ".fromJson - e=" + e);
		}
	}
}
