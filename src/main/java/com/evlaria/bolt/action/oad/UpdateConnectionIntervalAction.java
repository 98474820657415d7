package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;

/**
 * Asks for a short connection interval for the transfer and reports the interval in effect, in
 * ms, as the bulb notifies it on ccc1 (read the same way as ConnectionIntervalAction reads it).
 * When the bulb reports nothing, the interval given in stays and the action still succeeds, since
 * OadAction ends the update on any failure.
 */
public class UpdateConnectionIntervalAction extends CharacteristicWriteAction {

    private static final String INTERVAL_UUID = "0000ccc1-0000-1000-8000-00805f9b34fb";
    /**
     * Chosen here, since the code gives none: how long to wait for the bulb to report the new
     * interval.
     */
    private static final int REPORT_TIMEOUT = 5000;

    /**
     * Starts as the caller's value and is replaced only by a report from the bulb. The result map
     * carries it as a Float.
     */
    private float connectionInterval;

    public UpdateConnectionIntervalAction(GattHolder gattProvider, Timer timer, Handler handler,
                                          HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                                          float connectionInterval, ActionListener listener) {
        super(gattProvider, timer, REPORT_TIMEOUT, handler, characteristicMap, listener);
        this.connectionInterval = connectionInterval;
    }

    @Override
    public final void onExecute() {
        setNotifyCharacteristic(characteristicMap.get(INTERVAL_UUID));
        if (notifyCharacteristic == null) {
            notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
        } else if (gattProvider.getGatt() == null) {
            notifyResult2(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
        } else if (!gattProvider.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications shorter than two bytes are ignored, which leaves the timeout to end the
        // action with the caller's value.
        if (characteristic == notifyCharacteristic && value.length >= 2) {
            // little-endian unsigned value in units of 1.25 ms
            connectionInterval = ((value[0] & 0xFF) | ((value[1] & 0xFF) << 8)) * 1.25f;
            notifyResult2(BoltResultCode.SUCCESS);
        }
    }

    @Override
    protected final void onTimeout() {
        notifyResult2(BoltResultCode.SUCCESS);
    }

    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> resultMap = new HashMap<>();
        resultMap.put(BoltActionType.UPDATE_CONNECTION_INTERVAL_VALUE, connectionInterval);
        return resultMap;
    }
}
