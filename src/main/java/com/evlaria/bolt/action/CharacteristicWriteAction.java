/*
 * Adds characteristic writing and notification selection to the base GATT action, working from a
 * map of characteristics keyed by UUID string. writeCharacteristic returns the characteristic it
 * wrote, or null on any failure, and subclasses use that result as their success test.
 * setNotifyCharacteristic records the characteristic that subclasses match callbacks against and
 * switches local notifications to it.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

public class CharacteristicWriteAction extends GattAction {

	/**
	 * The characteristic that subclasses compare callbacks against by identity; null after a
	 * failed or empty selection.
	 */
	public BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Characteristics keyed by UUID string; every lookup goes through this map, so UUID strings
	 * must match its keys exactly.
	 */
	public HashMap<String, BluetoothGattCharacteristic> characteristicMap;

	public CharacteristicWriteAction(GattHolder gattProvider, Timer timer, int timeout, Handler handler, HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener callback) {
		super(gattProvider, timer, timeout, handler, callback);
		junit.framework.Assert.assertNotNull("Characteristics must be not null", characteristicMap);
		this.characteristicMap = characteristicMap;
	}

	public final BluetoothGattCharacteristic writeCharacteristicString(String characteristicUuid, String data) {
		// Encodes with the platform default charset and always uses an acknowledged write.
		return writeCharacteristic(characteristicUuid, data.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	public final BluetoothGattCharacteristic writeCharacteristic(String characteristicUUID, byte[] value, int type)
	{
		BluetoothGattCharacteristic characteristic = null;
		boolean result = false;

        if (characteristicMap == null)
        {
            return characteristic;
        }

		characteristic = characteristicMap.get(characteristicUUID);
		BluetoothGatt gatt = gattProvider.getGatt();

		if (gatt == null)
		{
			Log.e(getClass().getSimpleName(), "writeCharacteristic()- gatt is null");
		}
		else if (characteristic == null)
		{
			Log.e(getClass().getSimpleName(), "writeCharacteristic() - characteristic is null");
		}
		else if (characteristic.setValue(value) == false)
		{
			Log.e(getClass().getSimpleName(), "writeCharacteristic() - can't set value for characteristic="+characteristic.getUuid().toString());
		}
		else
		{
			// The write type is set on the characteristic object immediately before each write, so
			// it always matches this call's type.
			characteristic.setWriteType(type);
			if (gatt.writeCharacteristic(characteristic) == false)
			{
				Log.e(getClass().getSimpleName(), "writeCharacteristic() - can't write value for characteristic="+characteristic.getUuid().toString());
			}
			else
			{
				getClass().getSimpleName();
				new StringBuilder("writeCharacteristic() - wrote successfully - gatt=").append(ByteUtils.toDisplayString(gatt)).append(" characteristic=").append(ByteUtils.toDisplayString(characteristic.getUuid())).append(" value=").append(ByteUtils.toDisplayString((Object)value)).append(" type=").append(ByteUtils.toDisplayString(Integer.valueOf(type)));
				result = true;
			}
		}
		if (result == false)
		{
			// Every failure becomes null, so callers need a single test: null means no write was
			// started, non-null means the GATT accepted the write request.
			characteristic = null;
		}
		return characteristic;
	}

	public final void setNotifyCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		// The field is updated even when the conditions below fail, so passing null clears the
		// selection.
		notifyCharacteristic = characteristic;
		
	    BluetoothGattCharacteristic known;
        // Notifications are switched only when the map is non-empty and both a characteristic and
        // a GATT exist; every map entry is turned off first and the selected one is turned on
        // last, so it ends up enabled even if it is also in the map.
        if ((this.characteristicMap != null) && (this.characteristicMap.size() > 0) && (this.notifyCharacteristic != null) && (this.gattProvider != null) && (this.gattProvider.getGatt() != null))
        {
            // disable notifications on all known characteristics, then enable only the selected one
            Iterator iterator = this.characteristicMap.values().iterator();
            while (true)
            {
                if (iterator.hasNext())
                {
                    known = (BluetoothGattCharacteristic)iterator.next();
                    this.gattProvider.getGatt().setCharacteristicNotification(known, false);
                    continue;
                }
                this.gattProvider.getGatt().setCharacteristicNotification(this.notifyCharacteristic, true);
                break;
            }
        }
	    
	}
	
	

}
