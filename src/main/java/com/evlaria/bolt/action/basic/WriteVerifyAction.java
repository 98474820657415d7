/*
 * Fetches one info value from the device: it writes the InfoCommand's command, padded with commas,
 * to a characteristic and, once the write is acknowledged, reads that same characteristic back.
 * The read bytes are formatted by type, as lowercase colon-separated hex, the same with byte order
 * reversed, or ASCII with NULs removed. A formatted value equal to the command string is reported
 * as FAILED; any other value, including null, gives SUCCESS, and getResultData returns it under
 * GET_BOLT_INFO_VALUE.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.InfoCommand;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Timer;

public class WriteVerifyAction extends CharacteristicWriteAction {

    public WriteVerifyAction(GattHolder gattProvider, Timer timer, Handler handler,
                             HashMap<String, BluetoothGattCharacteristic> characteristics,
                             InfoCommand type, ActionListener listener) {
        super(gattProvider, timer, 10000, handler, characteristics, listener);
        // type must not be null: onExecute reads type.command and onCharacteristicRead2 switches
        // on it.
        this.type = type;
    }

    @Override
    public final void onExecute() {
        StringBuilder builder = new StringBuilder(type.command);
        // ByteUtils.padRight receives the comma and 6 as the padding character and target size.
        String value = ByteUtils.padRight(builder, ",", (byte) 6);

        // The same characteristic is written here and read in onCharacteristicWrite, so one field
        // serves both callback checks.
        setNotifyCharacteristic(writeCharacteristicString("0000fffd-0000-1000-8000-00805f9b34fb", value));
        if (notifyCharacteristic == null) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        if (c != notifyCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onCharacteristicWrite()  - can't write characteristic");
            notifyResult2(BoltResultCode.FAILED);
        } else {
            // The read starts only after the write is acknowledged; a false return means the
            // request was not issued, so no read callback will come.
            if (gatt.readCharacteristic(notifyCharacteristic) == false) {
                Log.e(TAG, "onCharacteristicWrite() - can't read characteristic");
                notifyResult2(BoltResultCode.FAILED);
            }
        }
    }

    @Override
    public final void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic c,
                                            byte[] value, int status) {
        if (c != notifyCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, "onCharacteristicRead() - can't read characteristic");
            notifyResult2(BoltResultCode.FAILED);
        } else {
            new StringBuilder("executeValue() - value=").append(ByteUtils.toDisplayString(value));
            switch (type) {
                case SERIAL_NUMBER:
                    // Hex digits joined by ':', lowercased.
                    this.value = ByteUtils.toHexString(value, ":").toLowerCase();
                    break;
                case MAC_ADDRESS:
                    // The byte order is reversed before the same hex formatting.
                    this.value = ByteUtils.toHexString(ByteUtils.reverse(value), ":").toLowerCase();
                    break;
                case FIRMWARE_VERSION:
                    // US-ASCII decoding, with every NUL removed rather than only trailing ones.
                    this.value = new String(value, Charset.forName("US-ASCII")).replaceAll("\0", "");
                    break;
                // Any other type leaves value null, which still ends in SUCCESS.
                default:
                    break;

            }
            // A read-back identical to the command counts as failure, since it shows the value
            // written rather than one reported by the device.
            if (this.value != null && this.value.equals(type.command)) {
                Log.e(TAG, "executeValue() - value response is equal value written.");
                notifyResult2(BoltResultCode.FAILED);
            } else {
                notifyResult2(BoltResultCode.SUCCESS);
            }
        }
    }

    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> result = new HashMap<BoltActionType, Object>();
        // Null when the type has no formatting case or no read has completed.
        result.put(BoltActionType.GET_BOLT_INFO_VALUE, value);
        return result;
    }

    private InfoCommand type;
    private String value;

    private static final String TAG = WriteVerifyAction.class.getSimpleName();
}
