package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.LedMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;

/**
 * Asks the normal image to restart into its transfer image with the LED mode command "UP", sent
 * like the other mode commands. The bulb drops the link to restart, so that disconnect is the
 * success; OadAction then reconnects and prepares again.
 */
public class SwitchImageAction extends CharacteristicWriteAction {

    private static final String MODE_UUID = "0000fffc-0000-1000-8000-00805f9b34fb";

    public SwitchImageAction(GattHolder gattProvider, Timer timer, Handler handler,
                             HashMap<String, BluetoothGattCharacteristic> characteristicMap, ActionListener listener) {
        super(gattProvider, timer, 10000, handler, characteristicMap, listener);
    }

    @Override
    public final void onExecute() {
        String command = ByteUtils.padRight(new StringBuilder(LedMode.TRANSFER_OTA.toString()), ",", (byte) 2);
        if (characteristicMap.get(MODE_UUID) == null) {
            notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
        } else if (writeCharacteristic(MODE_UUID, command.getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == null) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A refused write leaves the bulb in its normal image, so no disconnect will follow.
        if (characteristic == characteristicMap.get(MODE_UUID) && status != BluetoothGatt.GATT_SUCCESS) {
            notifyResult2(BoltResultCode.WRITE_CHARACTERISTIC_FAILED);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            notifyResult2(BoltResultCode.SUCCESS);
        }
    }
}
