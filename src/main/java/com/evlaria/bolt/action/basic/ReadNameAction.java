/*
 * Reads the device name in pieces delivered by notifications. onExecute resets a 66-byte buffer,
 * watches one characteristic and writes the padded "NF" command to another; every notification
 * that does not start with "NEND" adds the bytes after its first comma to the buffer. A
 * notification starting with "NEND" reports SUCCESS, and getResultData decodes the buffer as UTF-8
 * and strips NUL characters.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

public class ReadNameAction extends CharacteristicWriteAction {


    public ReadNameAction(GattHolder gattProvider, Timer timer, Handler handler,
                          HashMap<String, BluetoothGattCharacteristic> characteristics,
                          ActionListener listener) {
        super(gattProvider, timer, 10000, handler, characteristics, listener);
    }

    @Override
    public final void onExecute() {
        // A fresh buffer on each run so a restart never keeps earlier pieces; bytes never written
        // stay zero and are removed in getResultData.
        nameBuffer = ByteBuffer.allocate(66);

        StringBuilder builder = new StringBuilder("NF");
        // ByteUtils.padRight receives the comma and 15 as the padding character and target size.
        String write = ByteUtils.padRight(builder, ",", (byte) 15);

        // The notify characteristic must be among the discovered ones, else
        // CAN_NOT_FIND_CHARACTERISTIC is reported and nothing is written.
        setNotifyCharacteristic(characteristicMap.get("0000fff9-0000-1000-8000-00805f9b34fb"));
        if (notifyCharacteristic == null) {
            notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }
        String uuid = "0000fff8-0000-1000-8000-00805f9b34fb";
        BluetoothGattCharacteristic c = writeCharacteristicString(uuid, write);
        // A null return means the write could not be issued.
        if (c == null) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> result = new HashMap<BoltActionType, Object>();
        String value = null;
        if (nameBuffer != null) {
            // For example, a buffer holding "Bolt" followed by 62 zero bytes gives "Bolt".
            value = new String(nameBuffer.array(), Charset.forName("UTF-8")).replace("\0", "");
        }
        result.put(BoltActionType.GET_NAME_VALUE, value);
        return result;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, byte[] value) {
        // Identity check: notifications from any other characteristic are ignored.
        if (characteristic != notifyCharacteristic)
            return;
        new StringBuilder("executeNameFromValue() - value=").append(ByteUtils.toDisplayString(value));
        String string = new String(value);
        if (string.startsWith("NEND")) {
            notifyResult2(BoltResultCode.SUCCESS);
        } else {
            int index = ByteUtils.indexOfByte(value, ",".getBytes()[0]);
            // Needs a comma that is not the last byte; for example "N 0,ab" has its comma at index
            // 3, so bytes 4 to 5, "ab", are taken.
            if (index == -1 || index >= value.length - 1) {
                Log.e(TAG, "executeNameFromValue() - Parsing name invalid");
                notifyResult2(BoltResultCode.FAILED);
            } else {
                byte[] bytes = Arrays.copyOfRange(value, index + 1, value.length);
                bytes = ByteUtils.removeByte(bytes, ",".getBytes()[0]);

                nameBuffer.put(bytes);
            }
        }
    }

    /**
     * Null until onExecute runs, so getResultData then returns a null name.
     */
    private ByteBuffer nameBuffer;

    private static final String TAG = ReadNameAction.class.getSimpleName();
}
