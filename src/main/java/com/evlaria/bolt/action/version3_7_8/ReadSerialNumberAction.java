/*
 * Asks for the serial number by writing InfoCommand.SERIAL_NUMBER.command to ccc5, then waits for
 * a notification on the characteristic the write returns. The first such notification ends the
 * action with SUCCESS. getResultData returns the formatted value under GET_IMAGE_A_SERIAL_NUMBER.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.InfoCommand;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.action.CharacteristicWriteAction;

import java.util.HashMap;
import java.util.Timer;

import static com.evlaria.bolt.enums.BoltActionType.GET_IMAGE_A_SERIAL_NUMBER;
import static com.evlaria.bolt.enums.BoltResultCode.FAILED;
import static com.evlaria.bolt.enums.BoltResultCode.SUCCESS;

public final class ReadSerialNumberAction extends CharacteristicWriteAction {

    private static final String TAG = ReadSerialNumberAction.class.getSimpleName();

    private String serialNumber;

    public ReadSerialNumberAction(GattHolder device, Timer timer, Handler handler,
                                  HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                                  ActionListener listener)
    {
        super(device, timer, 10000, handler, characteristicMap, listener);
    }

    
    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> resultData = new HashMap<>();
        resultData.put(GET_IMAGE_A_SERIAL_NUMBER, serialNumber);

        return resultData;
    }

    @Override
    public final void onExecute() {
        super.onExecute();
        // If the write returns null, notifyCharacteristic stays null and the check below reports
        // FAILED.
        setNotifyCharacteristic(writeCharacteristicString(
                "0000ccc5-0000-1000-8000-00805f9b34fb",
                InfoCommand.SERIAL_NUMBER.command));

        if (notifyCharacteristic == null) {
            Log.e(TAG, "internalExecute() - can't find characteristic " +
                    "READ_SERIAL_NUMBER");
            notifyResult(FAILED);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] data)
    {
        if (notifyCharacteristic == characteristic) {
            // There is no length check, so every byte of the notification is formatted. This
            // differs from GetAllInfoAction, which takes exactly six serial bytes.
            serialNumber = ByteUtils.toHexString(data, ":").toLowerCase();
            notifyResult(SUCCESS);
        }
    }
}
