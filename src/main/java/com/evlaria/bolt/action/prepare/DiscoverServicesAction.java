package com.evlaria.bolt.action.prepare;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.Timer;

/**
 * First step of PrepareAction: asks the gatt to discover the services. The result carries no data;
 * PrepareAction reads the services from the gatt itself.
 */
public class DiscoverServicesAction extends GattAction {

    /**
     * Chosen here, since the callers pass none: each prepare step waits up to 10000 ms, as long as
     * the command actions wait for their reply.
     */
    static final int STEP_TIMEOUT = 10000;

    public DiscoverServicesAction(GattHolder gattProvider, Timer timer, Handler handler, ActionListener listener) {
        super(gattProvider, timer, STEP_TIMEOUT, handler, listener);
    }

    @Override
    public final void onExecute() {
        BluetoothGatt gatt = gattProvider.getGatt();
        if (gatt == null) {
            notifyResult2(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
        } else if (!gatt.discoverServices()) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only the status is checked here; which services were found is left to PrepareAction.
        notifyResult2(status == BluetoothGatt.GATT_SUCCESS ? BoltResultCode.SUCCESS : BoltResultCode.BLUETOOTH_GATT_ERROR);
    }
}
