/*
 * Gets the firmware A version with a single GATT read of the ccc3 characteristic and no write.
 * onExecute issues the read, and onCharacteristicRead2 decodes the reply. getResultData returns
 * the value under GET_IMAGE_A_FIRMWARE_VERSION, and it is null until a read succeeds.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.utilities.GattHolder;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.action.CharacteristicWriteAction;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Timer;

import static com.evlaria.bolt.enums.BoltActionType.GET_IMAGE_A_FIRMWARE_VERSION;
import static com.evlaria.bolt.enums.BoltResultCode.BLUETOOTH_GATT_IS_NULL;
import static com.evlaria.bolt.enums.BoltResultCode.FAILED;
import static com.evlaria.bolt.enums.BoltResultCode.SUCCESS;

public class ReadFirmwareAAction extends CharacteristicWriteAction {

    private static final String TAG = ReadFirmwareAAction.class.getSimpleName();

    private String firmwareVersionA;

    public ReadFirmwareAAction(GattHolder device, Timer timer, Handler handler,
                               HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                               ActionListener listener)
    {
        super(device, timer, 10000, handler, characteristicMap, listener);
    }


    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> resultData = new HashMap<>();
        resultData.put(GET_IMAGE_A_FIRMWARE_VERSION, firmwareVersionA);

        return resultData;
    }

    @Override
    public final void onExecute() {
        super.onExecute();
        // The characteristic is taken straight from characteristicMap rather than returned by a
        // write.
        setNotifyCharacteristic(characteristicMap.get("0000ccc3-0000-1000-8000-00805f9b34fb"));

        if (notifyCharacteristic == null) {
            Log.e(TAG, "internalExecute() - can't find characteristic " +
                    "READ_FIRMWARE_A");
            notifyResult(FAILED);

        } else if (gattProvider.getGatt() == null) {
            notifyResult(BLUETOOTH_GATT_IS_NULL);

        } else if (!gattProvider.getGatt().readCharacteristic(notifyCharacteristic)) {
            Log.e(TAG, "internalExecute() - can't read characteristic");
            notifyResult(FAILED);
        }
    }

    @Override
    public final void onCharacteristicRead2(final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, byte[] data, int status)
    {
        // Reads of other characteristics are ignored, and any status other than GATT_SUCCESS fails
        // the action.
        if (notifyCharacteristic == characteristic) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onCharacteristicRead() - read failed with status=" + status);
                notifyResult(FAILED);

            } else {
                // Removes every NUL, not just trailing ones; for example, the bytes 'A','B',0,0
                // become "AB".
                firmwareVersionA = (new String(data, Charset.forName("US-ASCII")))
                        .replaceAll("\0", "");
                notifyResult(SUCCESS);
            }
        }
    }
}
