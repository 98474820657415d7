/*
 * Sends one PIN command and reads back the device's answer in three steps, each started by the
 * previous GATT callback. onExecute builds the command from pinAction and writes it to fffe,
 * keeping the returned characteristic. onCharacteristicWrite for that characteristic issues a read
 * of it. onCharacteristicRead2 checks the 10-byte reply and maps its last byte to the result code.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.PincodeOperation;
import com.evlaria.bolt.utilities.GattHolder;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.action.CharacteristicWriteAction;

import java.util.HashMap;
import java.util.Timer;

import static com.evlaria.bolt.enums.BoltResultCode.BLUETOOTH_GATT_IS_NULL;
import static com.evlaria.bolt.enums.BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC;
import static com.evlaria.bolt.enums.BoltResultCode.FAILED;
import static com.evlaria.bolt.enums.BoltResultCode.PINCODE_ALREADY_EXIST;
import static com.evlaria.bolt.enums.BoltResultCode.SUCCESS;

public class PinCodeAction extends CharacteristicWriteAction {

    private static final String TAG = PinCodeAction.class.getSimpleName();
    /**
     * SET and VERIFY need pinCode; RESET and the status query ignore it, so it may be null for
     * them.
     */
    private PincodeOperation pinAction;
    private String pinCode;

    /**
     * The caller supplies the timeout, unlike the other actions here, which use a fixed value.
     */
    public PinCodeAction(GattHolder device, Timer timer, int timeout, Handler handler,
                         HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                         PincodeOperation pinAction, String pinCode,
                         ActionListener listener)
    {
        super(device, timer, timeout, handler, characteristicMap, listener);
        this.pinAction = pinAction;
        this.pinCode = pinCode;
    }

    @Override
    public final void onExecute()
    {
        super.onExecute();
        // Step 1. Write the command for the requested operation to the
        // PIN code characteristic
        String command;
        switch (pinAction) {
            case SET:
                // If validation fails, notifyResult(FAILED) stops the action and nothing is written.
                validatePinCode();
                // For example, pinCode "1234" gives "PINSET1234", and VERIFY would give
                // "PINAUT1234".
                command = String.format("PINSET%s", pinCode);
                break;
            case RESET:
                command = "PINDORESET";
                break;
            case VERIFY:
                validatePinCode();
                command = String.format("PINAUT%s", pinCode);
                break;
            // Covers every other operation, including GET_STATUS as used by SetPinCodeAction.
            default: // Get Status
                command = "PINGETSTAT";
                break;
        }
        // validatePinCode returns nothing, so this flag is the only check between a failed
        // validation and the write below.
        if (!executing) {
            return;
        }
        // The characteristic returned by the write becomes notifyCharacteristic, which both
        // callbacks below match against. A null return means nothing was written.
        setNotifyCharacteristic(
                writeCharacteristicString(
                        "0000fffe-0000-1000-8000-00805f9b34fb", command));

        if (notifyCharacteristic == null) {
            notifyResult(CAN_NOT_FIND_CHARACTERISTIC);
        }
    }


    /**
     * Checks only that pinCode is non-null and exactly four characters long, not what the
     * characters are. "abcd" passes, while null or "123" gives FAILED.
     */
    private void validatePinCode()
    {
        boolean valid = false;
        if (pinCode != null)
        {
            if (pinCode.length() == 4) {
                valid = true;
            }
        }

        if (!valid) {
            notifyResult(FAILED);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                 final BluetoothGattCharacteristic characteristic, int status)
    {
        // The write status is not inspected; the read follows whenever the write callback for this
        // characteristic arrives.
        if (characteristic == notifyCharacteristic) {

            // Read from the same PIN_CODE characteristic to obtain response from Bolt
            if (gattProvider.getGatt() != null) {
                // The reply is read from the same characteristic that received the command.
                gattProvider.getGatt().readCharacteristic(characteristic);
            } else {
                notifyResult(BLUETOOTH_GATT_IS_NULL);
            }
        }
    }

    @Override
    public final void onCharacteristicRead2(final BluetoothGatt gatt,
                 final BluetoothGattCharacteristic characteristic,
                 final byte[] data, int status)
    {
        if (characteristic == notifyCharacteristic) {
            BoltResultCode result = SUCCESS;
            // The reply must be exactly 10 bytes: the 9-byte "PINRESPON" prefix plus one flag byte
            // at index 9.
            if (data.length != 10) {
                Log.e(TAG, "executeResponseData() - Invalid response data length");
                result = FAILED;

            } else {

                // Check first 9 chars indicates "PINRESPON"
                byte[] responseMessage = data;
                // This check decodes with the platform default charset.
                if (!new String(responseMessage)
                        .startsWith("PINRESPON"))
                {
                    Log.e(TAG, "executeResponseData() - Invalid response message");
                    result = FAILED;

                } else {
                    boolean returnTrue = false;
                    // Only an exact 0x01 counts as true; any other value, such as 0x02, counts as
                    // false.
                    if (data[data.length - 1] == (byte) 0x01) {
                        returnTrue = true;
                    }

                    // For SET, RESET and VERIFY the flag means the command was accepted. For the
                    // status query a set flag means a PIN exists, which is reported as
                    // PINCODE_ALREADY_EXIST, and a clear flag gives SUCCESS.
                    switch (pinAction)
                    {
                        case SET:
                        case RESET:
                        case VERIFY:
                            if (returnTrue) {
                                result = SUCCESS;
                            } else {
                                result = FAILED;
                            }

                            break;
                        default:
                            // Get Status
                            if (returnTrue) {
                                result = PINCODE_ALREADY_EXIST;
                            } else {
                                result = SUCCESS;
                            }
                            break;
                    }
                }
            }

            // Notify
            notifyResult(result);
        }
    }
}
