/*
 * Collects several device values in one exchange. onExecute selects the fff6 characteristic and
 * writes the single command "I" to fff5. onCharacteristicChanged then reads each 20-byte
 * notification and uses its first byte as the packet type. Types 0 to 5 fill in the name, the
 * colour and brightness, the MAC address, firmware B, the serial number and firmware A. Type 5
 * ends the action with SUCCESS, so every other packet has to arrive before it. getResultData puts
 * every field into a map keyed by the GET_ALL_INFO_* types, including fields that are still null.
 */
package com.evlaria.bolt.action.version3_7_8;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.external.BoltColorMode;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.action.CharacteristicWriteAction;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;

import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_BRIGHTNESS;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_COLOR;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_COLOR_MODE;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_IMAGE_A_FIRMWARE_VERSION;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_IMAGE_B_FIRMWARE_VERSION;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_MAC_ADDRESS;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_NAME;
import static com.evlaria.bolt.enums.BoltActionType.GET_ALL_INFO_SERIAL_NUMBER;
import static com.evlaria.bolt.enums.BoltResultCode.FAILED;
import static com.evlaria.bolt.enums.BoltResultCode.SUCCESS;

public class GetAllInfoAction extends CharacteristicWriteAction {

    private static final String TAG = GetAllInfoAction.class.getSimpleName();

    private String firmwareVersionA;
    private String firmwareVersionB;
    /**
     * Collects the name fragments from type-0 packets in the order they arrive. onExecute
     * allocates a fresh 66-byte buffer on each run, so any position that is never written stays
     * zero.
     */
    private ByteBuffer nameBuffer;
    private String serialNumber;
    private String macAddress;
    private BoltColorMode colorMode;
    /**
     * Holds whatever the same branch of the type-1 parser put in colorMode, so the two always
     * agree after a successful parse.
     */
    private Object color; // short or RGB struct
    /**
     * Stays 0 if no type-1 packet is parsed successfully.
     */
    private byte brightness;

    public GetAllInfoAction(GattHolder device, Timer timer, Handler handler,
                            HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                            ActionListener listener)
    {
        // Passes a fixed timeout of 10000 to the base class instead of taking one from the caller.
        super(device, timer, 10000, handler, characteristicMap, listener);
    }

    
    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        HashMap<BoltActionType, Object> resultData = new HashMap<>();
        resultData.put(GET_ALL_INFO_BRIGHTNESS, brightness);
        resultData.put(GET_ALL_INFO_COLOR, color);
        resultData.put(GET_ALL_INFO_COLOR_MODE, colorMode);
        resultData.put(GET_ALL_INFO_IMAGE_A_FIRMWARE_VERSION, firmwareVersionA);
        resultData.put(GET_ALL_INFO_IMAGE_B_FIRMWARE_VERSION, firmwareVersionB);
        String name = null;
        if (nameBuffer != null) {
            // Decodes the whole 66-byte backing array, including positions never written. Removing
            // every NUL therefore drops both the unused tail and any zeros carried in the
            // fragments. For example, fragments "AB" and "CD" leave "ABCD" followed by 62 zeros,
            // which becomes "ABCD".
            name = new String(nameBuffer.array(), Charset.forName("UTF-8")).replace("\0", "");
        }
        resultData.put(GET_ALL_INFO_NAME, name);
        resultData.put(GET_ALL_INFO_SERIAL_NUMBER, serialNumber);
        resultData.put(GET_ALL_INFO_MAC_ADDRESS, macAddress);

        return resultData;
    }

    @Override
    public final void onExecute() {
        super.onExecute();
        // Reallocated on every run, so a second execution does not append to the name from the
        // first.
        nameBuffer = ByteBuffer.allocate(66);
        setNotifyCharacteristic(characteristicMap.get("0000fff6-0000-1000-8000-00805f9b34fb"));

        // If the characteristic is missing, the action reports FAILED and never writes the
        // command.
        if (notifyCharacteristic == null) {
            Log.e(TAG, "internalExecute() - can't find characteristic status_response");
            notifyResult(FAILED);

        } else if (writeCharacteristicString(
                "0000fff5-0000-1000-8000-00805f9b34fb", "I") == null)
        {
            // A null return from writeCharacteristicString is treated as failure.
            notifyResult(FAILED);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] data)
    {
        // Notifications from other characteristics are ignored. Any packet that is not exactly 20
        // bytes long fails the whole action.
        if (characteristic == notifyCharacteristic) {
            if (data.length != 20) {
                Log.e(TAG, "executeResponseData() - Invalid response data length");
                notifyResult(FAILED);

            } else {
                // Masking with 0xFF turns byte 0 into 0..255, so high values cannot match a case
                // as negatives. Types above 5 match no case and are skipped.
                switch (data[0] & 0xFF)
                {
                    case 0:
                        // Takes only bytes 1 to 15, which is 15 bytes; data[16..19] of a name
                        // packet are never read.
                        byte[] partOfName = Arrays.copyOfRange(data, 1, 16);
                        // The marker check decodes with the platform default charset.
                        if (new String(partOfName).startsWith("NEND")) {
                            // Indicates end of message
                        } else {
                            int firstComma = ByteUtils.indexOfByte(partOfName, ",".getBytes()[0]);
                            // The chunk needs a comma with at least one byte after it, so a comma
                            // at index 14 is rejected. Example: "07,AB,CD" plus 7 zeros gives
                            // firstComma = 2. The bytes from index 3 are "AB,CD" plus 7 zeros, and
                            // removing the comma appends "ABCD" and 7 zeros to nameBuffer.
                            if (firstComma == -1 || firstComma >= partOfName.length - 1) {
                                Log.e(TAG, "parseNameWithData() - Parsing name invalid");
                                notifyResult(FAILED);

                            } else {
                                partOfName = Arrays.copyOfRange(
                                        partOfName, firstComma + 1, partOfName.length);
                                // Strip out all other commas
                                partOfName = ByteUtils.removeByte(partOfName,
                                        ",".getBytes()[0]);
                                nameBuffer.put(partOfName);
                            }
                        }
                        break;
                    case 1:
                        try {
                            // Splits bytes 1 to 19 on commas. In temperature mode the first field
                            // is "CLTMP " followed by the value, and the second field is
                            // brightness. Otherwise the first four fields are red, green, blue and
                            // brightness; for example "255,128,0,50" gives RGB(255,128,0) and
                            // brightness 50.
                            byte[] partMsgData = Arrays.copyOfRange(data, 1, 20);
                            String[] msgData = new String(partMsgData).split(",");
                            String mode = msgData[0];
                            if (mode.startsWith("CLTMP ")) {
                                // Temp mode
                                String checkCandlemode = msgData[0];
                                // substring(6) skips the six-character prefix, including its
                                // trailing space.
                                color = Short.parseShort(checkCandlemode.substring(6));
                                colorMode = BoltColorMode.TEMPERATURE;

                                // Byte.parseByte accepts only -128 to 127, so a value such as 200
                                // throws and ends up in the catch below.
                                brightness = Byte.parseByte(msgData[1]);

                            } else {
                                // RGB mode
                                short red = Short.parseShort(msgData[0]);
                                short green = Short.parseShort(msgData[1]);
                                short blue = Short.parseShort(msgData[2]);
                                color = new RGB(red, green, blue);
                                colorMode = BoltColorMode.RGB;

                                brightness = Byte.parseByte(msgData[3]);
                            }
                        }
                        catch(Exception e)
                        {
                            // A parse error or a missing field is only printed and does not fail
                            // the action. Fields assigned before the throw keep their new values.
                            // In RGB mode, for instance, color and colorMode are already set when
                            // brightness fails to parse.
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // The next 6 bytes have the MAC address
                        macAddress = ByteUtils.toHexString(
                                ByteUtils.reverse(Arrays.copyOfRange(data, 1, 7)), ":").toLowerCase();
                        break;
                    case 3:
                        // Firmware version B
                        byte[] fwVerB = Arrays.copyOfRange(data, 1, 7);
                        firmwareVersionB = (new String(fwVerB, Charset.forName("US-ASCII")))
                                .replaceAll("\0", "")
                                .replaceAll(",", ""); // Strip out commas
                        break;
                    case 4:
                        // Serial number
                        byte[] sn = Arrays.copyOfRange(data, 1, 7);
                        // Unlike the MAC address, the six serial bytes keep their packet order.
                        serialNumber = ByteUtils.toHexString(sn, ":").toLowerCase();
                        break;
                    case 5:
                        // Firmware version A
                        byte[] fwVerA = Arrays.copyOfRange(data, 1, 7);
                        firmwareVersionA = (new String(fwVerA, Charset.forName("US-ASCII")))
                                .replaceAll("\0", "")
                                .replaceAll(",", ""); // Strip out commas

                        // The action finishes here even if other packet types never arrived. In
                        // that case their fields stay null, or 0 for brightness.
                        notifyResult(SUCCESS);
                        break;
                }
            }
        }
    }
}
