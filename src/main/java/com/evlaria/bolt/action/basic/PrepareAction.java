/*
 * Readies a connected device by running a chain of sub-actions and reports the characteristic map
 * and detected OadMode as its result data. The chain is: discover services, index every
 * characteristic by its UUID string, subscribe to the image-check characteristic, send the zero
 * command, derive the mode from its 8-byte reply and from whether two characteristics exist, then
 * subscribe to a UUID set chosen by that mode. Each step's listener builds the next step, stores
 * it in subAction and starts it; the GATT callback overrides forward events to subAction, so only
 * the active step receives them. Any failing step ends the chain with a PREPARE_* or other error
 * code; an empty discovery or a zero-command timeout instead restarts the whole chain once through
 * retry.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.action.BoltConfigAction;
import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.action.prepare.DiscoverServicesAction;
import com.evlaria.bolt.action.prepare.SubscribeCharacteristicsAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.OadMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;

/**
 * <p/>
 * Provides facilities to prepare Bolt device for next operations, steps are:
 * <ul>
 * <li>discover all characteristics of device.</li>
 * </ul>
 * All configurations already be got and put to option data ${@link HashMap}
 * via ${@link BoltActionType}
 * </p>
 */
public class PrepareAction extends GattAction {


    /**
     * Unlike the other basic actions here, the timeout is supplied by the caller.
     */
    public PrepareAction(GattHolder gattProvider, Timer timer, int timeout, Handler handler,
                         ActionListener listener) {
        super(gattProvider, timer, timeout, handler, listener);
    }

    @Override
    public final void onExecute() {
        // The current sub-action is kept in subAction so the GATT callbacks below reach only
        // it.
        subAction = getDiscoverServicesAction();
        // A restart through retry comes back here, so the chain always begins again from service
        // discovery.
        subAction.start();
    }

    @Override
    protected final HashMap<BoltActionType, Object> getResultData() {
        // A new map on each call; an entry holds null when the chain stopped before that value was
        // set.
        HashMap<BoltActionType, Object> result = new HashMap<BoltActionType, Object>();
        result.put(BoltActionType.PREPARE_CHARACTERISTICS, characteristics);
        result.put(BoltActionType.PREPARE_MODE, mode);
        return result;
    }

    /**
     * The step factories are protected so a subclass can substitute a step; each one attaches the
     * inner listener that continues the chain.
     */
    protected com.evlaria.bolt.action.GattAction getDiscoverServicesAction() {
        return new DiscoverServicesAction(gattProvider, timer, handler, new DiscoverServiceListener());
    }

    /**
     * Needs characteristics, so it may only be built after DiscoverServiceListener has filled the
     * map.
     */
    protected com.evlaria.bolt.action.GattAction getSubscribeCheckingImageAction() {
        return new SubscribeCharacteristicsAction(gattProvider, timer, handler, characteristics,
                imageUuids, new SubscribeCheckingImageResultListener());
    }

    /**
     * The reply to this command reaches ZeroCommandListener in option under RESPONSE_CONFIG_VALUE.
     */
    protected com.evlaria.bolt.action.GattAction getSendZeroCommand() {
        return BoltConfigAction.createZeroCommand(gattProvider,
                timer,
                handler, characteristics, new ZeroCommandListener());
    }

    /**
     * NORMAL_MODE_NEW has no case of its own and, like any other value, uses defaultUuids.
     */
    protected com.evlaria.bolt.action.GattAction getSubscribeImageAction() {
        Queue<String> uuids;
        switch (mode) {
            case OAD_MODE_OLD:
                uuids = oadOldUuids;
                break;
            case OAD_MODE_NEW:
                uuids = oadNewUuids;
                break;
            case NORMAL_MODE_OLD:
                uuids = normalOldUuids;
                break;
            default:
                uuids = defaultUuids;
                break;
        }
        return new SubscribeCharacteristicsAction(gattProvider, timer, handler, characteristics, uuids,
                new SubscribeImageResultListener());
    }

    /**
     * retries starts at 1 and is post-decremented: the first call sees 1, restarts and leaves 0; a
     * second call sees 0 and returns false. stop and refreshGatt run before start, so the chain is
     * rebuilt on a refreshed gatt.
     */
    final boolean retry() {
        boolean result = false;
        if ((retries--) > 0) {
            stop();
            refreshGatt();
            result = start();
        }
        return result;
    }

    private class DiscoverServiceListener implements ActionListener {

        @Override
        public final void onActionCompletion(GattAction action, BoltResultCode result,
                                             HashMap<BoltActionType, Object> option) {
            // Any failure of discovery, including a timeout, is reported without a retry.
            if (result != BoltResultCode.SUCCESS) {
                notifyResult2(BoltResultCode.PREPARE_CAN_NOT_DISCOVER_SERVICES);
            } else {
                // Checked before getServices, which would otherwise be called on a null gatt.
                if (gattProvider.getGatt() == null) {
                    notifyResult2(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
                    return;
                }
                List<BluetoothGattService> services = gattProvider.getGatt().getServices();
                // No services counts like no characteristics: one restart through retry, then
                // PREPARE_HAVE_NOT_ANY_CHARACTERISTIC.
                if (services == null || services.size() == 0) {
                    if (!retry()) {
                        notifyResult2(BoltResultCode.PREPARE_HAVE_NOT_ANY_CHARACTERISTIC);
                    }
                    return;
                }
                // A new map replaces any map from an earlier attempt; since keys are UUID strings,
                // a UUID present in two services keeps the characteristic seen last.
                characteristics = new HashMap<String, BluetoothGattCharacteristic>();
                for (BluetoothGattService service : gattProvider.getGatt().getServices()) {
                    List<BluetoothGattCharacteristic> ss = service.getCharacteristics();
                    if (ss != null) {
                        for (BluetoothGattCharacteristic character : ss) {
                            characteristics.put(character.getUuid().toString(), character);
                        }
                    }
                }

                // Services that expose only empty or null characteristic lists also end up here
                // and trigger the retry.
                if (characteristics.size() == 0) {
                    if (!retry()) {
                        notifyResult2(BoltResultCode.PREPARE_HAVE_NOT_ANY_CHARACTERISTIC);
                    }
                } else {
                    // From here on, subAction receives the descriptor-write callbacks forwarded
                    // below.
                    subAction = getSubscribeCheckingImageAction();
                    subAction.start();
                }
            }
        }
    }

    private class SubscribeCheckingImageResultListener implements ActionListener {

        @Override
        public void onActionCompletion(GattAction action, BoltResultCode result, HashMap<BoltActionType, Object> option) {
            // A failed subscription is reported directly, with no retry.
            if (result != BoltResultCode.SUCCESS) {
                notifyResult2(BoltResultCode.PREPARE_CAN_NOT_SUBSCRIBE_CHECKING_IMAGE_CHARACTERISTIC);
            } else {
                subAction = getSendZeroCommand();
                subAction.start();
            }
        }
    }

    private class ZeroCommandListener implements ActionListener {

        @Override
        public final void onActionCompletion(GattAction action, BoltResultCode result,
                                             HashMap<BoltActionType, Object> option) {
            // Only a timeout earns the retry; every other non-success is reported at once with the
            // same code.
            if (result == BoltResultCode.TIME_OUT) {
                if (!retry()) {
                    notifyResult2(BoltResultCode.PREPARE_CAN_NOT_CHECK_IMAGE_CHARACTERISTIC);
                }
            } else if (result != BoltResultCode.SUCCESS) {
                notifyResult2(BoltResultCode.PREPARE_CAN_NOT_CHECK_IMAGE_CHARACTERISTIC);
            } else {
                byte[] response = (byte[]) option.get(BoltActionType.RESPONSE_CONFIG_VALUE);
                // The reply must be exactly 8 bytes; a null or shorter or longer reply gives
                // FAILED with no retry.
                if (response == null || response.length != 8) {
                    Log.e(TAG, "onCharacteristicChanged() - response data hasn't length of 8");
                    notifyResult2(BoltResultCode.FAILED);
                    return;
                }

                // Step 1 get mode.
                boolean isNormalMode = (response[0] & 1) == 0 ? false : true;
                // Both characteristics must be present; either one alone still counts as the old
                // variant.
                boolean supportNewOad = characteristics.containsKey("0000ccc3-0000-1000-8000-00805f9b34fb")
                        && characteristics.containsKey("0000ccc4-0000-1000-8000-00805f9b34fb");

                // The two flags give four modes, and mode must be set here because
                // getSubscribeImageAction switches on it.
                if (isNormalMode) {
                    mode = supportNewOad ?
                            OadMode.NORMAL_MODE_NEW : OadMode.NORMAL_MODE_OLD;
                } else {
                    mode = supportNewOad ?
                            OadMode.OAD_MODE_NEW : OadMode.OAD_MODE_OLD;
                }
                // This last step's listener ends the whole chain.
                subAction = getSubscribeImageAction();
                subAction.start();
            }
        }
    }

    private class SubscribeImageResultListener implements ActionListener {
        @Override
        public final void onActionCompletion(GattAction action, BoltResultCode result,
                                             HashMap<BoltActionType, Object> option) {
            // Every non-success of the final subscription collapses into one error code; SUCCESS
            // here is the success of the whole prepare.
            notifyResult2(result == BoltResultCode.SUCCESS ? BoltResultCode.SUCCESS :
                    BoltResultCode.PREPARE_CAN_NOT_SUBSCRIBE_IMAGE_CHARACTERISTIC);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Before onExecute, subAction is null and these events are dropped.
        if (subAction != null) {
            subAction.onServicesDiscovered(gatt, status);
        }
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic, byte[] value) {
        if (subAction != null) {
            subAction.onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        if (subAction != null) {
            subAction.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    @Override
    public final void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic c,
                                            byte[] value, int status) {
        if (subAction != null) {
            subAction.onCharacteristicRead2(gatt, c, value, status);
        }
    }


    /**
     * Filled by DiscoverServiceListener and shared with the later steps and the result data.
     */
    HashMap<String, BluetoothGattCharacteristic> characteristics;
    /**
     * Set by ZeroCommandListener and read by getSubscribeImageAction and getResultData.
     */
    OadMode mode;

    /**
     * UUIDs subscribed in NORMAL_MODE_OLD.
     */
    Queue<String> normalOldUuids = new LinkedList<String>(Arrays.asList(new String[]{
            "0000fff6-0000-1000-8000-00805f9b34fb", "0000fff9-0000-1000-8000-00805f9b34fb"}));
    /**
     * UUIDs subscribed in OAD_MODE_OLD.
     */
    Queue<String> oadOldUuids = new LinkedList<String>(Arrays.asList(new String[]{
            "f000ffc2-0451-4000-b000-000000000000", "0000ccc1-0000-1000-8000-00805f9b34fb"
    }));
    /**
     * UUIDs subscribed in NORMAL_MODE_NEW and for any mode without its own case.
     */
    Queue<String> defaultUuids = new LinkedList<String>(Arrays.asList(new String[]{
                    "0000fff6-0000-1000-8000-00805f9b34fb", "0000fff9-0000-1000-8000-00805f9b34fb",
                    "0000ccc5-0000-1000-8000-00805f9b34fb",
                    "0000ccc1-0000-1000-8000-00805f9b34fb", "f000ffc2-0451-4000-b000-000000000000"
            }
            )
    );
    /**
     * UUIDs subscribed in OAD_MODE_NEW.
     */
    Queue<String> oadNewUuids = new LinkedList<String>(Arrays.asList(new String[]{
                    "f000ffc2-0451-4000-b000-000000000000", "0000ccc1-0000-1000-8000-00805f9b34fb",
                    "0000ccc5-0000-1000-8000-00805f9b34fb"
            }
            )
    );

    /**
     * Subscribed before the zero command is sent, in the second step.
     */
    Queue<String> imageUuids = new LinkedList<String>(Arrays.asList(new String[]{
            "f000ffc1-0451-4000-b000-000000000000"}));

    /**
     * A single budget per instance, shared by the discovery paths and the zero-command timeout
     * path and never reset by start.
     */
    private int retries = 1;
    static final String TAG = PrepareAction.class.getSimpleName();
}
