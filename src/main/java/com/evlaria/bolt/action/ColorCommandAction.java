/*
 * Builds text commands, passed through ByteUtils.padRight with a comma filler, and writes each one
 * to a single characteristic without waiting for a notification. The factories produce switch, RGB
 * colour, colour temperature and LED mode commands. onExecute writes the bytes and marks the
 * written characteristic as the one to watch. An acknowledged write completes in
 * onCharacteristicWrite according to the write status, while an unacknowledged write completes
 * with SUCCESS as soon as it is started.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.LedMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import junit.framework.Assert;

public class ColorCommandAction extends CharacteristicWriteAction {

	private static final String TAG = ColorCommandAction.class.getSimpleName();

	private byte[] value;
	private String characteristicUuid;
	private int writeType;

	public ColorCommandAction(GattHolder gattHolder, Timer executionTimer, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, byte[] value, String characteristicUUID, int type, ActionListener callback) {
		// Same fixed 10000 ms timeout as the config actions; it matters only for acknowledged
		// writes, since unacknowledged ones complete inside onExecute.
		super(gattHolder, executionTimer, 10000, operateHandler, characteristicMap, callback);
		Assert.assertNotNull("Value must be not null.", value);
		Assert.assertNotNull("CharacteristicUUID must be not null.", characteristicUUID);

		this.value = value;
		this.characteristicUuid = characteristicUUID;
		this.writeType = type;
	}

	public static ColorCommandAction createSwitchCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, boolean powerOn, ActionListener callback) {
		String formatString = "SWITCH,%d";
		// powerOn true gives "SWITCH,1" and false gives "SWITCH,0", before padding with width 18.
		String command = String.format(Locale.US, formatString, (powerOn) ? 1 : 0);
		command = ByteUtils.padRight(new StringBuilder(command), ",", (byte) 18);

		ColorCommandAction subAction = new ColorCommandAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, command.getBytes(), "0000fff1-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

		return subAction;
	}

	public static ColorCommandAction createColorCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, RGB rgb, byte light, boolean isCommandMode, ActionListener callback) {

		// Brightness goes through ByteUtils.clampPercent before it is formatted.
		light = ByteUtils.clampPercent(light);

		String formatString = "%d,%d,%d,%d";

		// RGB(255,128,0) with light 50 formats as "255,128,0,50"; Locale.US keeps %d output in
		// ASCII digits whatever the device's default locale.
		String text = String.format(Locale.US, formatString, rgb.getR(), rgb.getG(), rgb.getB(), light);
		text = ByteUtils.padRight(new StringBuilder(text), ",", (byte) 18);

		// When isCommandMode is true the write is acknowledged and completion waits for
		// onCharacteristicWrite; otherwise it is unacknowledged and onExecute reports SUCCESS
		// right after starting the write.
		ColorCommandAction subAction = new ColorCommandAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, text.getBytes(), "0000fff1-0000-1000-8000-00805f9b34fb"
				, (isCommandMode) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);

		return subAction;
	}

	public static ColorCommandAction createColorTemperatureCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, short temperature, byte light, boolean isCommandMode, ActionListener callback) {
	    
		// Temperature is clamped to 1700..10000, so 12000 becomes 10000 and 1000 becomes 1700;
		// with light 80 the text is "CLTMP 10000,80" before padding.
		temperature = (short)Math.max(1700, Math.min(10000, temperature));
		light = ByteUtils.clampPercent(light);

		String formatString = "CLTMP %d,%d";
		String commandString = String.format(Locale.US, formatString, temperature, light);
		commandString = ByteUtils.padRight(new StringBuilder(commandString), ",", (byte) 18);

		ColorCommandAction subAction = new ColorCommandAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, commandString.getBytes(), "0000fff1-0000-1000-8000-00805f9b34fb"
				, (isCommandMode) ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, callback);

		return subAction;
	}
	
	public static ColorCommandAction createColorModeCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, boolean isGradual, ActionListener callback) {
		// The mode text comes from LedMode.toString, is padded with width 2, and is written to a
		// different characteristic from the one used by the colour commands.
		LedMode ledMode = (isGradual == true) ? LedMode.COLOR_GRADUAL_MODE : LedMode.COLOR_NON_GRADUAL_MODE;
		String command = ByteUtils.padRight(new StringBuilder(ledMode.toString()), ",", (byte)2);

		ColorCommandAction subAction = new ColorCommandAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, command.getBytes(), "0000fffc-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

		return subAction;
	}
	
	public static ColorCommandAction createDefaultColorLedCommand(GattHolder gattHolder, Timer executionTimer
			, Handler operateHandler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener callback) {
		// Same layout and characteristic as createColorModeCommand, using the DEFAULT_COLOR_LED
		// mode text.
		String command = ByteUtils.padRight(new StringBuilder(LedMode.DEFAULT_COLOR_LED.toString()), ",", (byte)2);

		ColorCommandAction subAction = new ColorCommandAction(gattHolder, executionTimer, operateHandler
				, characteristicMap, command.getBytes(), "0000fffc-0000-1000-8000-00805f9b34fb"
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);

		return subAction;
	}

	@Override
	public final void onExecute()
	{
		// The characteristic returned by a successful write also becomes the one
		// onCharacteristicWrite matches; a failed write returns null, which
		// setNotifyCharacteristic stores unchanged.
		BluetoothGattCharacteristic targetCharacteristic = writeCharacteristic(characteristicUuid, value, writeType);
		setNotifyCharacteristic(targetCharacteristic);

		if (notifyCharacteristic == null)
		{
			// Null here means the write was never started, so nothing would arrive later to
			// complete the action.
			notifyResult2(BoltResultCode.FAILED);
		}
		else if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
		{
			// An unacknowledged write counts as done once started; any later onCharacteristicWrite
			// is dropped because notifyResult2 has already stopped the action.
			notifyResult2(BoltResultCode.SUCCESS);			
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
	{
		// Only the characteristic this action wrote is considered; status 0 is
		// BluetoothGatt.GATT_SUCCESS, and any other value reports WRITE_CHARACTERISTIC_FAILED.
		if (characteristic == this.notifyCharacteristic)
		{
            if(status != 0) {
            	notifyResult2(BoltResultCode.WRITE_CHARACTERISTIC_FAILED);
            } else {
            	notifyResult2(BoltResultCode.SUCCESS);
            }
		}
	}

}
