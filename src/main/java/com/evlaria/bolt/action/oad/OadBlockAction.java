package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.ProgressListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;

import junit.framework.Assert;

/**
 * Sends the image block by block as the bulb asks for it: each notification on ffc2 holds the
 * little-endian index of the block wanted next, and the answer is that index followed by its 16
 * bytes, as SendBinaryPackagesAction packs them. The bulb paces the transfer itself, so the
 * connection interval that the streaming sender needs is not used here. After the last block the
 * bulb restarts into the new image, and that disconnect is the success.
 */
public class OadBlockAction extends CharacteristicWriteAction {

    private static final String BLOCK_UUID = "f000ffc2-0451-4000-b000-000000000000";
    /**
     * Chosen here, since the code gives none: the bulb must ask for its next block within 5000 ms,
     * as long as SendBinaryPackagesAction waits for an acknowledgement.
     */
    private static final long STALL_TIMEOUT = 5000L;
    /** After the last block the bulb has 30000 ms to restart, as in SendBinaryPackagesAction. */
    private static final long RESTART_TIMEOUT = 30000L;

    private final byte[] binaryData;
    private final int packageTotal;
    private final int startIndex;
    private final ProgressListener progressListener;
    private byte progress;
    private boolean allPackagesSent;

    public OadBlockAction(GattHolder gattHolder, Timer timer, Handler handler,
                          HashMap<String, BluetoothGattCharacteristic> characteristicMap,
                          byte[] binaryData, int startIndex, float connectionInterval,
                          ProgressListener progressListener, ActionListener serviceListener) {
        super(gattHolder, timer, 0, handler, characteristicMap, serviceListener);
        Assert.assertNotNull("Data must be not null.", binaryData);
        Assert.assertNotNull("OAD Action Callback must be not null.", progressListener);
        this.binaryData = binaryData;
        // Leftover bytes past the last whole block are not sent, as in SendBinaryPackagesAction.
        this.packageTotal = binaryData.length / 16;
        this.startIndex = startIndex;
        this.progressListener = progressListener;
    }

    @Override
    public final void onExecute() {
        setNotifyCharacteristic(characteristicMap.get(BLOCK_UUID));
        if (notifyCharacteristic == null) {
            notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }
        progress = 0;
        allPackagesSent = false;
        sendBlock(startIndex);
    }

    /**
     * A request past the last block sends nothing and leaves the stall timer running.
     */
    private void sendBlock(int index) {
        if (index < packageTotal) {
            byte[] data = new byte[16 + 2];
            System.arraycopy(binaryData, index * 16, data, 2, 16);
            data[0] = (byte) (0xFF & index);
            data[1] = (byte) (0xFF & (index >> 8));
            if (writeCharacteristic(BLOCK_UUID, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) == null) {
                notifyResult2(BoltResultCode.CAN_NOT_WRITE_CHARACTERISTIC);
                return;
            }
            allPackagesSent = index == packageTotal - 1;
            byte percent = (byte) ((index + 1) * 100 / packageTotal);
            if (percent != progress) {
                progress = percent;
                progressListener.onProgress(this, percent);
            }
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, allPackagesSent ? RESTART_TIMEOUT : STALL_TIMEOUT);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic == notifyCharacteristic && executing) {
            sendBlock(ByteUtils.readUnsignedShortLE(data));
        }
    }

    /**
     * A bulb that stops asking is a broken link; one that never restarts after the last block
     * times out.
     */
    @Override
    protected final void onTimeout() {
        notifyResult2(allPackagesSent ? BoltResultCode.TIME_OUT : BoltResultCode.BLUETOOTH_GATT_ERROR);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            if (!allPackagesSent) {
                disconnect();
            } else {
                notifyResult2(BoltResultCode.SUCCESS);
            }
        }
    }
}
