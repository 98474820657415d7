package com.evlaria.bolt.action.prepare;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.UUID;

/**
 * Enables notifications on the device for each UUID in order, one descriptor write at a time,
 * through the client characteristic configuration descriptor. An unknown UUID fails the action.
 */
public class SubscribeCharacteristicsAction extends GattAction {

    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final HashMap<String, BluetoothGattCharacteristic> characteristics;
    private final Queue<String> uuids;
    private BluetoothGattDescriptor pending;

    public SubscribeCharacteristicsAction(GattHolder gattProvider, Timer timer, Handler handler,
                                          HashMap<String, BluetoothGattCharacteristic> characteristics,
                                          Queue<String> uuids, ActionListener listener) {
        super(gattProvider, timer, DiscoverServicesAction.STEP_TIMEOUT, handler, listener);
        this.characteristics = characteristics;
        // A copy: PrepareAction hands in its own queues and uses them again when it retries.
        this.uuids = new LinkedList<String>(uuids);
    }

    @Override
    public final void onExecute() {
        subscribeNext();
    }

    private void subscribeNext() {
        // poll returns null on an empty queue, so an empty list succeeds at once, before the gatt
        // is even checked.
        String uuid = uuids.poll();
        BluetoothGatt gatt = gattProvider.getGatt();
        if (uuid == null) {
            notifyResult2(BoltResultCode.SUCCESS);
            return;
        }
        if (gatt == null) {
            notifyResult2(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
            return;
        }
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (characteristic == null) {
            notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
            return;
        }
        // This enables delivery on the phone, and the descriptor write below turns notifications
        // on in the device. Both are needed before notifications arrive.
        gatt.setCharacteristicNotification(characteristic, true);
        // Kept so that onDescriptorWrite can tell this write's callback from any other.
        pending = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        // The next UUID waits for onDescriptorWrite, since Android's gatt refuses a second
        // writeDescriptor while one is still pending.
        if (pending == null || !pending.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || !gatt.writeDescriptor(pending)) {
            notifyResult2(BoltResultCode.PREPARE_CAN_NOT_WRITE_DESCRIPTOR);
        }
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Callbacks for any other descriptor are ignored and do not advance the queue.
        if (descriptor != pending) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyResult2(BoltResultCode.PREPARE_CAN_NOT_WRITE_DESCRIPTOR);
        } else {
            subscribeNext();
        }
    }
}
