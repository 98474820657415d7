/*
 * Connects to the given BluetoothDevice over GATT and reports BLUETOOTH_OFF, SUCCESS, FAILED or
 * TIME_OUT through notifyResult2. When BoltAdapter flags the device's address as invalid,
 * onExecute first runs an LE scan and connects only after a scan result with the same address
 * arrives; otherwise it connects right away. The outcome of the connect is decided in
 * onConnectionStateChange. The scanner field is shared by onExecute, the scan listener and
 * onCancel, so a cancelled scan can be stopped and stale scan callbacks ignored. Failure and
 * timeout paths close the gatt held by gattProvider before reporting.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.BoltAdapter;
import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.BoltSetup;
import com.evlaria.bolt.LeScanner;
import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.DiscoveryListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.Timer;

import junit.framework.Assert;

/**
 * <p/>
 * Provide action allow to connect to Bolt device using Bluetooth Gatt.
 * The result of this action is reported to the ${@link ActionListener}
 * after ${@link #start()}
 * </p>
 */
public class ConnectAction extends GattAction {
    /**
     * Target device, non-null by the constructor check; its address is matched against scan
     * results.
     */
    private BluetoothDevice device;
    /**
     * Passed to BluetoothDevice.connectGatt, so it receives the platform GATT events for the
     * connection this action opens.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Set when onExecute has to scan first; onCancel stops and clears it, and the listener
     * compares against it to drop callbacks from any other scanner.
     */
    private LeScanner scanner;

    public ConnectAction(GattHolder gattProvider, Timer timer, Handler handler, BluetoothDevice device,
                         BluetoothGattCallback gattCallback, ActionListener listener) {
        // Uses a fixed timeout of 10000 rather than a caller-supplied one; onTimeout handles its
        // expiry.
        super(gattProvider, timer, 10000, handler, listener);

        // Fails at construction with an assertion error, so onExecute never has to deal with a
        // null device or callback.
        Assert.assertNotNull("Device must be not null.", device);
        Assert.assertNotNull("Callback must be not null.", gattCallback);

        this.device = device;
        this.gattCallback = gattCallback;
    }

    @Override
    protected final void onCancel() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
    }

    @Override
    public final void onExecute() {
        // With Bluetooth off neither a scan nor a connect is attempted.
        if (!BoltAdapter.getBoltAdapter().isEnabled()) {
            notifyResult2(BoltResultCode.BLUETOOTH_OFF);
        } else {
            // The device has to be found by a scan before it can be connected.
            if (BoltAdapter.getBoltAdapter().isDeviceInvalid(device.getAddress())) {
                // Stored before starting so the listener's identity check and onCancel both see
                // this scanner.
                scanner = new LeScanner(scanListener);
                scanner.startScan();
            } else {
                connectGatt();
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only this exact pair counts as success; for example status GATT_SUCCESS with
        // STATE_DISCONNECTED still goes to the failure branch.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            notifyResult2(BoltResultCode.SUCCESS);
        } else {
            // The gatt is closed before FAILED is reported, so the listener never receives a
            // failure while that connection is still open.
            gattProvider.closeGatt();
            Log.e(TAG, "onConnectionStateChange() - connect failed - status=" + status + " newStatus=" + newState);
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    protected final void onTimeout() {
        // Same ordering as the failure path: close first, then report TIME_OUT.
        gattProvider.closeGatt();
        notifyResult2(BoltResultCode.TIME_OUT);
    }

    public final void connectGatt() {
        // autoConnect is false, so this is a direct connection attempt; the returned BluetoothGatt
        // is stored in gattProvider, where closeGatt and later actions reach it.
        gattProvider.setObject(device.connectGatt(BoltSetup.getApplicationContext(), false, gattCallback));
        new StringBuilder("internalExecute() - connectGatt=").append(ByteUtils.toDisplayString(gattProvider));
    }

    private DiscoveryListener scanListener = new DiscoveryListener() {
        @Override
        public final void onDiscovered(LeScanner scanner, BoltDevice device, int rssi) {
            // A scanner that is not the current one, for example one replaced or cleared by
            // onCancel, is ignored.
            if (scanner != ConnectAction.this.scanner) {
                return;
            }
            // The first result whose address matches stops the scan; results with other addresses
            // leave it running.
            if (ConnectAction.this.device.getAddress().equals(device.getAddress())) {
                scanner.stopScan();
                // connectGatt is posted with zero delay instead of called inline, so it runs in a
                // later handler turn after the scan callback has returned.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectGatt();
                    }
                }, 0);
            }
        }
    };

    private static final String TAG = ConnectAction.class.getSimpleName();
}
