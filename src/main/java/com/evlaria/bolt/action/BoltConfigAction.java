/*
 * Builds and runs configuration commands that write a byte payload to one GATT characteristic and
 * wait for the device's reply as a notification on a response characteristic. The static factories
 * assemble each payload and choose the write characteristic, the response characteristic and the
 * write type, then pass them to the constructor. parseColorStatus and isSuccessResponse decode
 * reply bytes. When started, onExecute subscribes to the response characteristic and then writes
 * the payload; the first matching notification is stored and completes the action with SUCCESS,
 * and getResultData then exposes that reply under RESPONSE_CONFIG_VALUE. If no reply arrives, the
 * base class's 10000 ms timeout ends the action.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.GattHolder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Timer;

import junit.framework.Assert;

public class BoltConfigAction extends CharacteristicWriteAction {

	private static final String TAG = BoltConfigAction.class.getSimpleName();

	private byte[] value;
	private String characteristicUuid;
	private int writeType;
	private String responseUuid;
	
	/**
	 * Holds the payload of the notification that completed the action; stays null if the action
	 * ends by failure or timeout.
	 */
	private byte[] responseValue;

	public BoltConfigAction(GattHolder gattHolder, Timer executionTimer, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte[] value, String characteristicUUID, String responseCharacteristicUUID, int type, ActionListener callback) {
		// Every config action gets a fixed 10000 ms timeout, counted by the base class from
		// start().
		super(gattHolder, executionTimer, 10000, operateHandler, characteristicMap, callback);
		// These junit asserts throw on null, so a command with a missing payload or UUID fails at
		// construction instead of at execution.
		Assert.assertNotNull("Value must be not null.", value);
		Assert.assertNotNull("CharacteristicUUID must be not null.", characteristicUUID);
		Assert.assertNotNull("ResponseCharacteristicUUID must be not null.", responseCharacteristicUUID);

		this.value = value;
		this.characteristicUuid = characteristicUUID;
		this.writeType = type;
		this.responseUuid = responseCharacteristicUUID;
	}
	
	/**
	 * Reads only the last byte, so {0x05, 0x01} counts as success and {0x01, 0x00} does not; a
	 * null or empty array throws inside the try and is reported as false.
	 */
	public static boolean isSuccessResponse(byte[] responseValue) {
		try {
			if (responseValue[responseValue.length - 1] == (byte) 0x01) {
				return true;
			}
		} catch (Exception e) {
			
		}
		
		return false;
	}

	public static BoltConfigAction createLsoadCommand(GattHolder gattHolder, Timer executionTimer, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, boolean enableLSOAD_feature, ActionListener callback)
	{
		// Six bytes in all: the five letters of "LSOAD", then one flag byte, 0x01 to enable and
		// 0x00 to disable; the buffer is filled exactly, so array() returns the whole payload.
		ByteBuffer buffer = ByteBuffer.allocate(6);
		buffer.put("LSOAD".getBytes());
		buffer.put((enableLSOAD_feature) ? (byte) 0x01 : (byte) 0x00);
		byte[] value = buffer.array();
		
		// The payload is written and the reply is read on the same characteristic, using an
		// acknowledged write.
		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, value, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);
	}
	
	public static BoltConfigAction createSyncTimeCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte[] syncedTime, ActionListener callback) {

		// The 12-byte payload is bytes 4 to 11 of syncedTime followed by four fixed bytes;
		// syncedTime must hold at least 12 bytes or arraycopy throws IndexOutOfBoundsException.
		byte[] timeBytes = new byte[12];
		System.arraycopy(syncedTime, 4, timeBytes, 0, 8);
		timeBytes[8] = (byte) 0x0C;
		timeBytes[9] = (byte) 0x00;
		timeBytes[10] = (byte) 0x0F;
		timeBytes[11] = (byte) 0x00;
		
		// Unlike the other commands, the write and the response use two different characteristics,
		// and the write is unacknowledged, so only a notification on the second one completes the
		// action.
		String characteristicUuid = "f000ffc1-0451-4000-b000-000000000000";
		String responseUuid = "f000ffc2-0451-4000-b000-000000000000";

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, timeBytes, characteristicUuid, responseUuid
				, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);

	}
	
	public static BoltConfigAction createZeroCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener callback) {
		// Four zero bytes, sent without acknowledgement; the reply is awaited on the same
		// characteristic that is written.
		byte[] zeroValue = new byte[] {0x00, 0x00, 0x00, 0x00};
		
		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, zeroValue, "f000ffc1-0451-4000-b000-000000000000", "f000ffc1-0451-4000-b000-000000000000"
				, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);
		
	}

	public static BoltConfigAction createStatusCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap
			, byte enter_exit_pairing_mode, ActionListener callback) {
		// Layout is 01 01 01 followed by a state byte; the trailing 00 is overwritten just below.
		byte[] buf = new byte[] { 0x01, 0x01, 0x01, 00 };
		// Negative input is clamped to 0, so -5 gives 0 and 3 stays 3; any non-negative byte
		// passes through unchanged.
		byte stateValue = (byte) Math.max(0, enter_exit_pairing_mode);
		buf[3] = stateValue;

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, buf, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}
	
	public static BoltConfigAction createQueryCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener callback) {
		// Three-byte query 01 01 02 with no argument byte.
		byte[] buf = new byte[] { 0x01, 0x01, 0x02 };

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, buf, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}
	
	public static BoltConfigAction createSetCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte mode_id, ActionListener callback) {
		byte[] buf = new byte[] { 0x01, 0x01, 0x03, 00 };
		// Same clamp as the status command: mode_id 2 gives 01 01 03 02, and any negative mode_id
		// gives 01 01 03 00.
		byte mode_Id =  (byte)Math.max(0, mode_id);
		buf[3] = mode_Id;

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, buf, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}	
	
	public static BoltConfigAction createPasscodeCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte[] passcode, ActionListener callback) {
		Assert.assertNotNull("Passcode must be not null.", passcode);
		// Payload length is 3 plus the passcode length; a 4-byte passcode gives 7 bytes, 01 02 01
		// followed by the passcode bytes in order.
		ByteBuffer buffer = ByteBuffer.allocate(3 + passcode.length);
		
		byte[] front = new byte[] { 0x01, 0x02, 0x01 }; 
		buffer.put(front);
		
		buffer.put(passcode);
		byte[] value = buffer.array();

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, value, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}
	
	public static BoltConfigAction createVerifyCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener callback) {
		// Three-byte verify command 01 02 02, carrying no argument.
		byte[] buf = new byte[] { 0x01, 0x02, 0x02 };

		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, buf, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}
	
	public static BoltConfigAction createRawCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte[] command, ActionListener callback) {
		
		// Sends the caller's bytes unchanged; the constructor's null check is the only validation.
		return new BoltConfigAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, command, "0000ccc5-0000-1000-8000-00805f9b34fb", "0000ccc5-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

	}

	/**** Bolt's Methods ****/
	public static HashMap<BoltDeviceActionKeys, Object> parseColorStatus(byte[] data)
	{
		HashMap<BoltDeviceActionKeys, Object> result = new HashMap<BoltDeviceActionKeys, Object>();

		try
		{
			// Decoded with the platform default charset and split on commas; split drops trailing
			// empty strings, so trailing comma padding adds no components.
			String text = new String(data);

			String[] components = text.split(",");

			// A reply such as "CLTMP 4000,80" is temperature mode: substring(6) skips the six
			// characters "CLTMP " to give value 4000, and the second field gives brightness 80.
			if (components[0].startsWith("CLTMP "))
			{
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_MODE, BoltColorMode.TEMPERATURE);
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_VALUE, Short.parseShort(components[0].substring(6)));
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_BRIGHTNESS, Byte.parseByte(components[1]));
			}
			else
			{
				// Any other reply is read as r,g,b,brightness, so "255,128,0,50" gives
				// RGB(255,128,0) and brightness 50.
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_MODE, BoltColorMode.RGB);

				short r = Short.parseShort(components[0]);
				short g = Short.parseShort(components[1]);
				short b = Short.parseShort(components[2]);
				
				RGB rgb = new RGB(r, g, b);
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_VALUE, rgb);

				// Brightness must fit a signed byte; 200 throws NumberFormatException, which
				// leaves mode and value in the map without a brightness entry.
				byte light = Byte.parseByte(components[3]);
				result.put(BoltDeviceActionKeys.GET_COLOR_STATUS_BRIGHTNESS, light);
			}
		}
		catch (Exception ex)
		{
			// A short or malformed reply stops parsing here, so the returned map may hold only the
			// keys put before the failing field, or none at all.
			ex.printStackTrace();
		}

		return result;
	}

	@Override
	public final HashMap<BoltActionType, Object> getResultData()
	{
		HashMap<BoltActionType, Object> result = new HashMap<BoltActionType, Object>();
		result.put(BoltActionType.RESPONSE_CONFIG_VALUE, responseValue);

		return result;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value)
	{
		// Compared by identity with the instance chosen in onExecute, so notifications from other
		// characteristics are ignored.
		if (notifyCharacteristic == characteristic)
		{
			this.responseValue = value;
			// notifyResult2 reports only while the action is executing, so a later notification
			// still replaces responseValue but triggers no second callback.
			notifyResult2(BoltResultCode.SUCCESS);
		}
	}

	@Override
	public final void onExecute()
	{
		// The response characteristic is looked up and subscribed before the payload is written,
		// so a reply that follows the write can reach onCharacteristicChanged.
		setNotifyCharacteristic(characteristicMap.get(responseUuid));

		if (notifyCharacteristic == null)
		{
			// An unknown response UUID fails at once, before anything is written.
			notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
		}
		else if (writeCharacteristic(characteristicUuid, value, writeType) == null)
		{
			// writeCharacteristic returns null on any failure; on success nothing is reported
			// here, and the action waits for the notification or the timeout.
			notifyResult2(BoltResultCode.FAILED);
		}
	}

}
