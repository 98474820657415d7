/*
 * Sets a new PIN only when the device reports that none exists, by chaining two PinCodeAction
 * sub-actions. The GET_STATUS action runs first, and the SET action is started from its completion
 * listener. Both share this action's timer, timeout, handler and characteristic map. Write and
 * read callbacks reaching this action are passed to whichever sub-action subAction currently
 * holds.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.PincodeOperation;
import com.evlaria.bolt.utilities.GattHolder;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.action.GattAction;

import java.util.HashMap;
import java.util.Timer;

import static com.evlaria.bolt.enums.BoltResultCode.SET_PINCODE_CAN_NOT_GET_STATUS;
import static com.evlaria.bolt.enums.BoltResultCode.SET_PINCODE_CAN_NOT_SET;
import static com.evlaria.bolt.enums.BoltResultCode.SUCCESS;

public class SetPinCodeAction extends CharacteristicWriteAction {

    private static final String TAG = SetPinCodeAction.class.getSimpleName();
    /**
     * Passed unchanged to the SET sub-action, which does the validation.
     */
    String pinCode;

    public SetPinCodeAction(GattHolder device, Timer timer, Handler handler,
                            HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                            String pinCode,
                            ActionListener listener)
    {
        super(device, timer, 10000, handler, characteristicMap, listener);
        this.pinCode = pinCode;
    }


    @Override
    public final void onExecute()
    {
        super.onExecute();
                
        // pinCode is null because the status query does not use it.
        subAction = new PinCodeAction(gattProvider, timer, timeout, handler, characteristicMap,
                PincodeOperation.GET_STATUS, null, new ActionListener()
        {
            @Override
            public void onActionCompletion(GattAction action, BoltResultCode result, HashMap<BoltActionType, Object> resultData) {

                // GET_STATUS returns SUCCESS only when the flag byte is not 0x01, meaning no PIN
                // is stored. PINCODE_ALREADY_EXIST therefore ends up here as
                // SET_PINCODE_CAN_NOT_GET_STATUS.
                if (result != SUCCESS) {
                    notifyResult(SET_PINCODE_CAN_NOT_GET_STATUS);
                    return;
                }

                // Replacing subAction before starting it makes the forwarding methods below send
                // later callbacks to the SET action instead of the finished status action.
                subAction = new PinCodeAction(gattProvider, timer, timeout,
                        handler, characteristicMap,
                        PincodeOperation.SET, pinCode, new ActionListener()
                {
                    @Override
                    public void onActionCompletion(GattAction action, BoltResultCode result, HashMap<BoltActionType, Object> resultData) {
                        if (result != SUCCESS) {
                            // Reached both for an invalid pinCode and for a reply whose flag is
                            // not 0x01.
                            notifyResult(SET_PINCODE_CAN_NOT_SET);
                            return;
                        }

                        // Pin code set success
                        notifyResult(SUCCESS);
                    }
                });
                subAction.start();
            }
        });
        subAction.start();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status)
    {
        // Only write and read callbacks are forwarded, which are the two that PinCodeAction
        // handles.
        if (subAction != null) {
            subAction.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public final void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (subAction != null) {
            subAction.onCharacteristicRead2(gatt, characteristic, value, status);
        }
    }
}
