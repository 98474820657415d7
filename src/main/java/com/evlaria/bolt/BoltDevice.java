/*
 * Drives one Bluetooth LE bulb as a state machine in which mState decides which call may start and
 * mCurrentAction holds the one GATT action being run. Each public command builds an action with
 * its own completion listener and hands it to startAction. startAction records the action and the
 * caller's callback, switches mState to a working state and starts the action. GATT events reach
 * mGattCallback, are posted to the mCallbackThread handler and are passed only to the current
 * action. A listener drops results from actions that are no longer current, sets the next state,
 * clears mCurrentAction and reports a BoltDeviceActionResult to the caller. Callers must connect,
 * then prepare, before the commands that need READY.
 */
package com.evlaria.bolt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evlaria.bolt.action.BoltConfigAction;
import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.action.ColorCommandAction;
import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.action.basic.ConnectAction;
import com.evlaria.bolt.action.basic.PrepareAction;
import com.evlaria.bolt.action.basic.ReadNameAction;
import com.evlaria.bolt.action.basic.WriteNameAction;
import com.evlaria.bolt.action.basic.WriteVerifyAction;
import com.evlaria.bolt.action.oad.OadAction;
import com.evlaria.bolt.action.version3_7_8.GetAllInfoAction;
import com.evlaria.bolt.action.version3_7_8.PinCodeAction;
import com.evlaria.bolt.action.version3_7_8.ReadFirmwareAAction;
import com.evlaria.bolt.action.version3_7_8.ReadSerialNumberAction;
import com.evlaria.bolt.action.version3_7_8.SetPinCodeAction;
import com.evlaria.bolt.enums.AddStatus;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.InfoCommand;
import com.evlaria.bolt.enums.LookupStatus;
import com.evlaria.bolt.enums.OadMode;
import com.evlaria.bolt.enums.ParseStatus;
import com.evlaria.bolt.enums.PincodeOperation;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;
import com.evlaria.bolt.enums.external.BoltDeviceState;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.enums.external.BoltProximityMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.ProgressListener;
import com.evlaria.bolt.listener.external.BoltDeviceActionCallback;
import com.evlaria.bolt.listener.external.BoltDeviceCallback;
import com.evlaria.bolt.listener.external.BoltDeviceOADCallback;
import com.evlaria.bolt.listener.external.BoltDeviceReadRSSICallback;
import com.evlaria.bolt.struct.external.BLINK;
import com.evlaria.bolt.struct.external.LIGHTSHOW;
import com.evlaria.bolt.struct.external.RGB;
import com.evlaria.bolt.utilities.BackgroundHandler;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.EventRegistry;
import com.evlaria.bolt.utilities.GattHolder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import junit.framework.Assert;

/**
 * Implements Parcelable so a device can cross Android component boundaries by address alone, and
 * Observer so EventRegistry can report a lost link. Public entry points are synchronized on the
 * instance. GATT events are forwarded from the callback thread outside that lock, and the
 * listeners write mState and mCurrentAction from wherever the action calls them.
 */
public
class BoltDevice implements Parcelable, Observer
{
    /**
     * Package-private, so instances are created from inside the package. The device starts
     * DISCONNECTED, with its own callback thread and a fresh GattHolder, and registers itself for
     * link-loss events before the constructor returns.
     */
    BoltDevice(BluetoothDevice device)
    {
        // junit's Assert throws AssertionFailedError on a null device, so construction stops
        // before device.getAddress() is read for the tag.
        Assert.assertNotNull("Device must be not null.", device);

        // Appending the address keeps log lines from several bulbs apart. The tag is built once
        // here and reused by every log call and by the callback thread's name.
        mTag             = BoltDevice.class.getSimpleName() + " - " + device.getAddress();
        mBluetoothDevice = device;
        mState           = BoltDeviceState.DISCONNECTED;
        invalid          = false;
        // The GATT event overrides below post their work to this handler, and every action
        // receives its handler as well. disconnect() quits it as the last teardown step.
        mCallbackThread  = new BackgroundHandler(mTag);
        mGattHolder      = new GattHolder();

        // Registers under the address so EventRegistry can call update() when it reports the link
        // as lost. update() then runs disconnect() and raises onDisconnectUnexpectedly.
        EventRegistry.addObserver(device.getAddress(), this);
    }

/*
   --------------------------------------------------------------------------------------------------
    Public Methods
   --------------------------------------------------------------------------------------------------
 */

    public
    BoltDeviceCallback getCallback()
    {
        // Returns the device-level callback, which is separate from the per-action callbacks
        // passed to each command.
        return mDeviceCallback;
    }

    public
    void setCallback(BoltDeviceCallback callback)
    {
        // In this class the device callback is used only for unexpected disconnects, from
        // onConnectionStateChange and from update(). A null value is accepted:
        // onConnectionStateChange then logs instead of notifying, and update() skips the call.
        mDeviceCallback = callback;
    }

    public
    BoltDeviceState getState()
    {
        // mState is volatile, so this read sees the latest value written either by a synchronized
        // call or by a listener. It can change right after it is read, so a caller that checks
        // READY and then issues a command may still get false from that command.
        return mState;
    }

    public
    String getAddress()
    {
        // Reads the address straight from the wrapped BluetoothDevice. The same string keys the
        // EventRegistry observer, the log tag and the parcel.
        return mBluetoothDevice.getAddress();
    }

    public
    boolean isInvalid()
    {
        // Reads the volatile invalid flag. The constructor clears it and nothing else in this
        // class writes it, so any later change comes from elsewhere in the package.
        return invalid;
    }

    // ble device gatt callback
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        // Unlike the other GATT events, a connection change is posted without comparing gatt to
        // the held instance, so each change reaches the callback thread. There the current action,
        // if there is one, handles it. With no action running, a disconnect or a non-success
        // status is treated as an unexpected drop of the link.
        @Override
        public
        void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            // Posting runs the handling on the callback thread, in order with the other posted
            // GATT events, rather than on the thread the Bluetooth stack delivers
            // BluetoothGattCallback calls on.
            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   // While an action runs, it receives connection changes itself,
                                   // so this method leaves mState alone. ConnectAction and
                                   // OadAction, for example, are handed mGattCallback and see
                                   // their own connection results here.
                                   if (mCurrentAction != null)
                                   {
                                       mCurrentAction.onConnectionStateChange(gatt,
                                                                              status,
                                                                              newState);
                                   }
                                   else if ((newState == BluetoothGatt.STATE_DISCONNECTED) || (status != BluetoothGatt.GATT_SUCCESS))
                                   {
                                       // bt device unexpected disconnected
                                       mCurrentAction = null;

                                       // With no action to report to, the link is torn down here:
                                       // closeGatt runs before mState becomes DISCONNECTED. By the
                                       // time connect() accepts a new call, the old GATT has
                                       // already been handed to closeGatt. Example: a bulb idle in
                                       // READY loses power, the stack reports STATE_DISCONNECTED,
                                       // and the device drops to DISCONNECTED and raises
                                       // onDisconnectUnexpectedly.
                                       mGattHolder.closeGatt();
                                       mState = BoltDeviceState.DISCONNECTED;

                                       // The state change above happens whether or not anyone is
                                       // told, so getState() reports DISCONNECTED even when
                                       // Log.wtf is the only trace of the drop.
                                       if (mDeviceCallback == null)
                                       {
                                           Log.wtf(mTag,
                                                   "onConnectionStateChange() - can't send callback disconnect unexpectedly");
                                       }
                                       else
                                       {
                                           Log.i(mTag,
                                                 "onConnectionStateChange() - send callback disconnect unexpectedly");
                                           // Runs on the callback thread, so an app callback that
                                           // touches UI has to switch to the main thread itself.
                                           mDeviceCallback.onDisconnectUnexpectedly(BoltDevice.this);
                                       }
                                   }
                               }
                           });
        }

        // Service discovery results go only to the current action. Events from a GATT other than
        // the held one, or arriving while no action runs, are dropped on the Bluetooth thread
        // before anything is posted.
        @Override
        public
        void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                // A callback from any BluetoothGatt other than the one in mGattHolder is ignored.
                // This keeps events from an earlier connection away from the action driving the
                // current one.
                return;
            }
            else if (mCurrentAction == null)
            {
                // With no action running there is nothing to consume discovery, so no runnable is
                // queued.
                return;
            }

            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   // Checked again on the callback thread because the action can
                                   // finish between posting and running. A null here means the
                                   // event came late and is discarded.
                                   if (mCurrentAction != null)
                                   {
                                       mCurrentAction.onServicesDiscovered(gatt, status);
                                   }
                               }
                           });
        }

        // Forwards read results through onCharacteristicRead2, which takes the value as a separate
        // array next to the characteristic object. The same gatt and idle filters as discovery
        // apply first.
        @Override
        public
        void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                return;
            }
            else if (mCurrentAction == null)
            {
                return;
            }

            // clone value for handler
            final byte[] value = (characteristic == null ? null : characteristic.getValue().clone());

            // send to handler
            mCallbackThread.getHandler().post(new Runnable()
            {
                @Override
                public
                void run()
                {
                    if (mCurrentAction != null)
                    {
                        // Passes the copy taken on the Bluetooth thread. Reading
                        // characteristic.getValue() here instead could return bytes that a later
                        // event wrote into the same characteristic object after the post.
                        mCurrentAction.onCharacteristicRead2(gatt, characteristic, value, status);
                    }
                }
            });
        }

        // Write acknowledgements carry only a status, so no value copy is taken. The gatt-identity
        // and idle filters run before posting, as for the other events.
        @Override
        public
        void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                return;
            }
            else if (mCurrentAction == null)
            {
                return;
            }

            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   // Late acknowledgements that arrive after completion cleared
                                   // mCurrentAction stop at this null check.
                                   if (mCurrentAction != null)
                                   {
                                       mCurrentAction.onCharacteristicWrite(gatt,
                                                                            characteristic,
                                                                            status);
                                   }
                               }
                           });
        }

        // Notifications can arrive back to back on one characteristic object. The value is
        // therefore cloned before posting, and the action parses the copy rather than the live
        // characteristic value.
        @Override
        public
        void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                return;
            }
            else if (mCurrentAction == null)
            {
                return;
            }

            // clone value for handler
            final byte[] value = (characteristic == null ? null : characteristic.getValue().clone());

            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   if (mCurrentAction != null)
                                   {
                                       // value carries the bytes captured when the notification
                                       // arrived. The characteristic object itself may hold newer
                                       // bytes by the time this runs.
                                       mCurrentAction.onCharacteristicChanged(gatt,
                                                                              characteristic,
                                                                              value);
                                   }
                               }
                           });
        }

        // Descriptor write results are forwarded with their status and filtered exactly like
        // characteristic writes: wrong GATT or no current action means the event is dropped.
        @Override
        public
        void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                return;
            }
            else if (mCurrentAction == null)
            {
                return;
            }

            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   if (mCurrentAction != null)
                                   {
                                       mCurrentAction.onDescriptorWrite(gatt, descriptor, status);
                                   }
                               }
                           });
        }

        // RSSI readings are not tied to an action. There is no idle check, and the result goes to
        // the callback saved by readRSSI() rather than to mCurrentAction, so a reading can be
        // delivered while a command is running.
        @Override
        public
        void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            // valid this gatt
            if (gatt != mGattHolder.getGatt())
            {
                return;
            }

            // Posted like the other events, so the RSSI callback also runs on the callback thread.
            mCallbackThread.getHandler()
                           .post(new Runnable()
                           {
                               @Override
                               public
                               void run()
                               {
                                   // mRssiCallback is read when the runnable runs. A readRSSI()
                                   // call made in between therefore redirects an earlier reading
                                   // to the newer callback.
                                   if (mRssiCallback != null)
                                   {
                                       mRssiCallback.onCompleted(BoltDevice.this,
                                                                 rssi);
                                   }
                               }
                           });
        }
    };

    // bolt callback, thread
    private
    BluetoothDevice mBluetoothDevice;
    /**
     * Holds the BluetoothGatt in use. The GATT callbacks compare their gatt argument with
     * getGatt() to drop events from any other connection, and actions receive this holder rather
     * than a fixed BluetoothGatt, so they all see the same handle.
     */
    private
    GattHolder mGattHolder;
    /**
     * The one action whose GATT events are forwarded and whose completion is honored. startAction
     * sets it; listeners, disconnect() and the unexpected-disconnect path clear it. Listeners
     * compare their action argument with it to detect results from a stopped or replaced action.
     */
    private
    GattAction mCurrentAction;
    /**
     * Decides which public calls are accepted. connect needs DISCONNECTED and prepare needs
     * CONNECTED. Command actions need READY. Serial number, image A version and firmware update
     * need READY or OAD. Volatile because callers read it on their own threads while listeners
     * write it.
     */
    private volatile
    BoltDeviceState mState;
    /**
     * Characteristics keyed by String, filled from a successful prepare's PREPARE_CHARACTERISTICS
     * entry. The command, info and update actions receive it. It is null until prepare succeeds.
     */
    private
    HashMap<String, BluetoothGattCharacteristic> mCharacteristics;
    /**
     * Owns the thread that GATT events are posted to, and its handler is given to each action.
     * disconnect() quits it at the end of its teardown.
     */
    private
    BackgroundHandler mCallbackThread = null;

    /**
     * Callback of the most recently started action. startAction overwrites it, and every
     * completion listener reports through this field rather than through the parameter passed to
     * its command.
     */
    private
    BoltDeviceActionCallback mActionCallback;
    private
    BoltDeviceCallback mDeviceCallback;
    /**
     * Set by readRSSI() before the read request goes out, so it is already in place when
     * onReadRemoteRssi posts its result.
     */
    private
    BoltDeviceReadRSSICallback mRssiCallback;

    // oad
    private volatile
    OadMode mPrepareMode;

    /**
     * Static, so one java.util.Timer is shared by every BoltDevice and handed to each action. A
     * Timer runs its tasks on a single background thread, so timed work from all devices shares
     * that thread. Nothing in this class cancels it.
     */
    private static final
    Timer mTimer = new Timer();
    /**
     * Log tag built once in the constructor from the class name and the device address.
     */
    private
    String mTag;
    /**
     * Package-private and volatile: it can be written from within the package, and readers of
     * isInvalid() see a change without locking.
     */
    volatile
    boolean invalid;

    @Override
    public
    int describeContents()
    {
        // No file descriptors are written to the parcel, so the contents flags are 0.
        return 0;
    }

    /**
     * Only the address is written. The parcel never carries state, callbacks or the GATT, because
     * CREATOR resolves the address back to the live instance.
     */
    @Override
    public
    void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mBluetoothDevice.getAddress());
    }

    /**
     * createFromParcel returns the instance registered in BoltAdapter.devices for the address
     * instead of building a new object, so both sides of a parcel share one device, its state and
     * its connection. Unparceling therefore depends on the device being registered there in the
     * same process.
     */
    public static final
    Parcelable.Creator<BoltDevice> CREATOR = new Creator()
    {
        @Override
        public
        Object createFromParcel(Parcel source)
        {
            String address = source.readString();

            // The lookup result is returned as is; no new BoltDevice is created here.
            return BoltAdapter.devices.get(address);
        }

        @Override
        public
        Object[] newArray(int size)
        {
            // Plain sized array for Parcelable array support; its slots start null.
            return new BoltDevice[size];
        }
    };

/*
   --------------------------------------------------------------------------------------------------
   connect, prepare, disconnect
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean connect(BoltDeviceActionCallback actionCallback)
    {
        // Starts a ConnectAction from DISCONNECTED and moves to CONNECTING. The return value only
        // says whether the action started; the outcome arrives later through actionCallback. On
        // SUCCESS the device becomes CONNECTED and prepare() must follow before any command. Any
        // other result returns it to DISCONNECTED.
        Log.i(mTag, "connect()");

        // Any other state, CONNECTING or a later working state included, rejects the call without
        // touching the running action or its callback.
        if (mState != BoltDeviceState.DISCONNECTED)
        {
            return false;
        }

        // ConnectAction receives mBluetoothDevice and mGattCallback together with mGattHolder, the
        // same holder the callbacks compare their gatt argument against. The action does not get
        // mCharacteristics, which only prepare produces.
        ConnectAction action = new ConnectAction(mGattHolder,
                                                 mTimer,
                                                 mCallbackThread.getHandler(),
                                                 mBluetoothDevice,
                                                 mGattCallback,
                                                 new ActionListener()
                                                 {
                                                     // Called by the action when it ends. The listeners
                                                     // for the other commands follow this shape and
                                                     // differ in the state they restore, any reply
                                                     // checks, and the values they copy into the result.
                                                     @Override
                                                     public
                                                     void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                     {
                                                         // valid current working action
                                                         if (action != mCurrentAction)
                                                         {
                                                             // A result from an action that disconnect() stopped,
                                                             // or that a later startAction replaced, is ignored.
                                                             // It therefore cannot overwrite mState or fire a
                                                             // callback meant for a different call.
                                                             return;
                                                         }

                                                         // Example: TIME_OUT or BLUETOOTH_OFF leaves the
                                                         // device DISCONNECTED, so connect() may be called
                                                         // again. Only SUCCESS opens the way to prepare().
                                                         mState = (resultCode == BoltResultCode.SUCCESS)
                                                                  ? BoltDeviceState.CONNECTED
                                                                  : BoltDeviceState.DISCONNECTED;
                                                         // Cleared before the caller is notified, so the
                                                         // device is idle when the callback runs and the
                                                         // callback may start the next step, such as
                                                         // prepare(), from inside it.
                                                         mCurrentAction = null;

                                                         if (mActionCallback == null)
                                                         {
                                                             Log.e(mTag, "Can't send callback - mActionCallback=NULL");
                                                             return;
                                                         }

                                                         BoltDeviceActionResult code;

                                                         // Maps internal codes onto the public enum.
                                                         // BLUETOOTH_OFF, BLUETOOTH_GATT_ERROR, SUCCESS and
                                                         // TIME_OUT keep their names, and every other
                                                         // BoltResultCode becomes FAILED.
                                                         switch (resultCode)
                                                         {
                                                             case BLUETOOTH_OFF:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                 break;
                                                             case BLUETOOTH_GATT_ERROR:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                 break;
                                                             case SUCCESS:
                                                                 code = BoltDeviceActionResult.SUCCESS;
                                                                 break;
                                                             case TIME_OUT:
                                                                 code = BoltDeviceActionResult.TIME_OUT;
                                                                 break;
                                                             default:
                                                                 code = BoltDeviceActionResult.FAILED;
                                                                 break;
                                                         }

                                                         // Connecting produces no data, so the result map
                                                         // stays null on every outcome.
                                                         HashMap<BoltDeviceActionKeys, Object> result = null;

                                                         Log.i(mTag,
                                                               "completedAction() - send callback - action=" + action
                                                                       .getClass().toString() + " result=" + code);

                                                         mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                            code,
                                                                                            result);
                                                     }
                                                 });

        // CONNECTING is set before the action starts. If start() returns false, startAction puts
        // DISCONNECTED back and this call returns false.
        return startAction(action, actionCallback, BoltDeviceState.CONNECTING);
    }

    public synchronized
    boolean prepare(BoltDeviceActionCallback actionCallback)
    {
        // Runs a PrepareAction on a connected link. Success leads to READY when the reported
        // PREPARE_MODE is NORMAL_MODE_NEW or NORMAL_MODE_OLD, and to OAD otherwise. Failure drops
        // back to CONNECTED with the link kept. Success also stores the mode and the
        // characteristic map that later actions use.
        Log.i(mTag, "prepare()");

        // Accepted only in CONNECTED, which is reached after a successful connect() or a failed
        // prepare(). READY and OAD both reject a second prepare.
        if (mState != BoltDeviceState.CONNECTED)
        {
            return false;
        }

        // PrepareAction gets the 0 argument as given and no characteristic map, since that map is
        // what it produces.
        PrepareAction action = new PrepareAction(mGattHolder,
                                                 mTimer,
                                                 0,
                                                 mCallbackThread.getHandler(),
                                                 new ActionListener()
                                                 {
                                                     @Override
                                                     public
                                                     void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                     {
                                                         // valid current working action
                                                         if (action != mCurrentAction)
                                                         {
                                                             return;
                                                         }

                                                         OadMode prepareMode;

                                                         if (resultCode == BoltResultCode.SUCCESS)
                                                         {
                                                             // Read only on SUCCESS; the map from a failed
                                                             // prepare is never inspected.
                                                             prepareMode = (OadMode) map.get(BoltActionType.PREPARE_MODE);
                                                             // Example: NORMAL_MODE_OLD gives READY. Any other
                                                             // mode, or no PREPARE_MODE entry at all (null),
                                                             // gives OAD, where only serial number, image A
                                                             // version and firmware update are accepted.
                                                             mState = ((prepareMode == OadMode.NORMAL_MODE_NEW) || (prepareMode == OadMode.NORMAL_MODE_OLD))
                                                                      ? BoltDeviceState.READY
                                                                      : BoltDeviceState.OAD;
                                                         }
                                                         else
                                                         {
                                                             prepareMode = null;
                                                             // A failed prepare keeps the connection, so the
                                                             // caller can retry prepare() without reconnecting.
                                                             mState = BoltDeviceState.CONNECTED;
                                                         }

                                                         // Cleared after the state is chosen and before the
                                                         // callback, so the caller sees the final READY, OAD
                                                         // or CONNECTED state.
                                                         mCurrentAction = null;

                                                         if (mActionCallback == null)
                                                         {
                                                             Log.e(mTag, "Can't send callback - mActionCallback=NULL");
                                                             return;
                                                         }

                                                         BoltDeviceActionResult code;

                                                         switch (resultCode)
                                                         {
                                                             case BLUETOOTH_OFF:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                 break;
                                                             case BLUETOOTH_GATT_ERROR:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                 break;
                                                             case SUCCESS:
                                                                 code = BoltDeviceActionResult.SUCCESS;
                                                                 break;
                                                             case TIME_OUT:
                                                                 code = BoltDeviceActionResult.TIME_OUT;
                                                                 break;
                                                             default:
                                                                 code = BoltDeviceActionResult.FAILED;
                                                                 break;
                                                         }

                                                         HashMap<BoltDeviceActionKeys, Object> result = null;

                                                         // Uses the same SUCCESS condition that chose READY
                                                         // or OAD above, so those two states come with a
                                                         // stored mode and characteristic map.
                                                         if (code == BoltDeviceActionResult.SUCCESS)
                                                         {
                                                             // mPrepareMode is later passed to OadAction by
                                                             // updateFirmware, so an update works from the mode
                                                             // seen at the last successful prepare.
                                                             mPrepareMode = (OadMode) map.get(BoltActionType.PREPARE_MODE);
                                                             // The stored map replaces any earlier one and is
                                                             // what the command, info and update actions receive
                                                             // from now on.
                                                             mCharacteristics = (HashMap<String, BluetoothGattCharacteristic>) map
                                                                     .get(BoltActionType.PREPARE_CHARACTERISTICS);

                                                         }

                                                         Log.i(mTag,
                                                               "completedAction() - send callback - action=" + action
                                                                       .getClass().toString() + " result=" + code);

                                                         // prepare returns no data; the mode is only visible
                                                         // through getState() as READY or OAD.
                                                         mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                            code,
                                                                                            result);

                                                     }
                                                 });

        // PREPARING blocks other calls while the action runs, and a failed start restores
        // CONNECTED.
        return startAction(action, actionCallback, BoltDeviceState.PREPARING);
    }

    public synchronized
    void disconnect()
    {
        // Returns right after setting mState to DISCONNECTED. Stopping the action, closing the
        // GATT and quitting the callback thread happen later, on that thread.
        Log.i(mTag, "disconnect()");

        // A second call returns here because the first one has already queued the teardown.
        if (mState == BoltDeviceState.DISCONNECTED)
        {
            return;
        }

        // Set synchronously, so calls needing READY, OAD or CONNECTED are rejected even before the
        // teardown has run.
        mState = BoltDeviceState.DISCONNECTED;

        // Posting queues the teardown behind GATT events that were already posted, so those still
        // reach the current action before it is stopped.
        mCallbackThread.getHandler()
                       .post(new Runnable()
                       {
                           @Override
                           public
                           void run()
                           {
                               if (mCurrentAction != null)
                               {
                                   // stop() runs before the reference is cleared and before
                                   // closeGatt, so the action is stopped while the GATT it used is
                                   // still held.
                                   mCurrentAction.stop();
                                   mCurrentAction = null;
                               }

                               // Closing comes after the action is gone, so GATT events posted
                               // afterwards find no current action and are dropped.
                               mGattHolder.closeGatt();

                               // Quitting the callback thread is the final step of this runnable,
                               // after the action is stopped and the GATT closed.
                               mCallbackThread.quitThread();
                           }
                       });
    }

/*
   --------------------------------------------------------------------------------------------------
   basic command && config
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean switchBulb(boolean on, BoltDeviceActionCallback actionCallback)
    {
        // Sends an on or off command through ColorCommandAction. Like the other simple commands,
        // it needs READY, runs as BUSY and returns to READY when the action ends, whatever the
        // result.
        Log.i(mTag, "switchBulb() - on=" + (on ? 1 : 0));

        // The action is built before startAction checks the state, so a rejected call still
        // creates an action object but never records or starts it.
        ColorCommandAction action = ColorCommandAction.createSwitchCommand(mGattHolder,
                                                                           mTimer,
                                                                           mCallbackThread.getHandler(),
                                                                           mCharacteristics,
                                                                           on,
                                                                           new ActionListener()
                                                                           {
                                                                               @Override
                                                                               public
                                                                               void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                               {
                                                                                   // valid current working action
                                                                                   if (action != mCurrentAction)
                                                                                   {
                                                                                       return;
                                                                                   }

                                                                                   // READY comes back on success and failure alike, so
                                                                                   // a failed command does not block later ones.
                                                                                   mState = BoltDeviceState.READY;
                                                                                   mCurrentAction = null;

                                                                                   if (mActionCallback == null)
                                                                                   {
                                                                                       Log.e(mTag,
                                                                                             "Can't send callback - mActionCallback=NULL");
                                                                                       return;
                                                                                   }

                                                                                   BoltDeviceActionResult code;

                                                                                   switch (resultCode)
                                                                                   {
                                                                                       case BLUETOOTH_OFF:
                                                                                           code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                           break;
                                                                                       case BLUETOOTH_GATT_ERROR:
                                                                                           code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                           break;
                                                                                       case SUCCESS:
                                                                                           code = BoltDeviceActionResult.SUCCESS;
                                                                                           break;
                                                                                       case TIME_OUT:
                                                                                           code = BoltDeviceActionResult.TIME_OUT;
                                                                                           break;
                                                                                       default:
                                                                                           code = BoltDeviceActionResult.FAILED;
                                                                                           break;
                                                                                   }

                                                                                   // On/off commands return no data to the caller.
                                                                                   HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                                   Log.i(mTag,
                                                                                         "completedAction() - send callback - action=" + action
                                                                                                 .getClass().toString() +
                                                                                         " result=" + code);

                                                                                   mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                      code,
                                                                                                                      result);

                                                                               }
                                                                           });

        // Uses the READY-only overload, which returns false without touching any field when the
        // device is not READY.
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setRGBColor(RGB color, byte brightness, boolean ack, BoltDeviceActionCallback actionCallback)
    {
        // Sets an RGB color at a brightness through createColorCommand; ack goes to the factory
        // unchanged. Building the log line calls color.toString(), so a null color throws here,
        // before any action exists.
        Log.i(mTag,
              "setRGBColor() - color=" + color.toString() + " brightness=" + brightness + "ack=" + (ack ? 1 : 0));

        // The factory receives mCharacteristics as prepare stored it. READY, which startAction
        // requires, is first reached through a successful prepare, and that same step stores the
        // map.
        ColorCommandAction action = ColorCommandAction.createColorCommand(mGattHolder,
                                                                          mTimer,
                                                                          mCallbackThread.getHandler(),
                                                                          mCharacteristics,
                                                                          color,
                                                                          brightness,
                                                                          ack,
                                                                          new ActionListener()
                                                                          {
                                                                              @Override
                                                                              public
                                                                              void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                              {
                                                                                  // valid current working action
                                                                                  if (action != mCurrentAction)
                                                                                  {
                                                                                      return;
                                                                                  }

                                                                                  // READY is restored before the caller is told, so
                                                                                  // the callback may send the next color at once.
                                                                                  mState = BoltDeviceState.READY;
                                                                                  mCurrentAction = null;

                                                                                  if (mActionCallback == null)
                                                                                  {
                                                                                      Log.e(mTag,
                                                                                            "Can't send callback - mActionCallback=NULL");
                                                                                      return;
                                                                                  }

                                                                                  BoltDeviceActionResult code;

                                                                                  switch (resultCode)
                                                                                  {
                                                                                      case BLUETOOTH_OFF:
                                                                                          code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                          break;
                                                                                      case BLUETOOTH_GATT_ERROR:
                                                                                          code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                          break;
                                                                                      case SUCCESS:
                                                                                          code = BoltDeviceActionResult.SUCCESS;
                                                                                          break;
                                                                                      case TIME_OUT:
                                                                                          code = BoltDeviceActionResult.TIME_OUT;
                                                                                          break;
                                                                                      default:
                                                                                          code = BoltDeviceActionResult.FAILED;
                                                                                          break;
                                                                                  }

                                                                                  HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                                  Log.i(mTag,
                                                                                        "completedAction() - send callback - action=" + action
                                                                                                .getClass().toString() +
                                                                                        " result=" + code);

                                                                                  mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                     code,
                                                                                                                     result);

                                                                              }
                                                                          });

        // BUSY during the write means a second color call made before completion returns false
        // instead of queuing.
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setColorTemperature(short temperature, byte brightness, boolean ack, BoltDeviceActionCallback actionCallback)
    {
        // Same flow as setRGBColor, with a color temperature given as a short. Temperature,
        // brightness and ack reach createColorTemperatureCommand as given, with no range check in
        // this method.
        Log.i(mTag,
              "setColorTemperature() - colorTemperature=" + temperature + " brightness=" + brightness + " ack=" + (ack
                                                                                                                   ? 1
                                                                                                                   : 0));

        ColorCommandAction action = ColorCommandAction.createColorTemperatureCommand(mGattHolder,
                                                                                     mTimer,
                                                                                     mCallbackThread.getHandler(),
                                                                                     mCharacteristics,
                                                                                     temperature,
                                                                                     brightness,
                                                                                     ack,
                                                                                     new ActionListener()
                                                                                     {
                                                                                         @Override
                                                                                         public
                                                                                         void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                                         {
                                                                                             // valid current working action
                                                                                             if (action != mCurrentAction)
                                                                                             {
                                                                                                 return;
                                                                                             }

                                                                                             // The state after a temperature command is READY
                                                                                             // whatever the result, as for the other color
                                                                                             // commands.
                                                                                             mState = BoltDeviceState.READY;
                                                                                             mCurrentAction = null;

                                                                                             if (mActionCallback == null)
                                                                                             {
                                                                                                 Log.e(mTag,
                                                                                                       "Can't send callback - mActionCallback=NULL");
                                                                                                 return;
                                                                                             }

                                                                                             BoltDeviceActionResult code;

                                                                                             switch (resultCode)
                                                                                             {
                                                                                                 case BLUETOOTH_OFF:
                                                                                                     code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                                     break;
                                                                                                 case BLUETOOTH_GATT_ERROR:
                                                                                                     code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                                     break;
                                                                                                 case SUCCESS:
                                                                                                     code = BoltDeviceActionResult.SUCCESS;
                                                                                                     break;
                                                                                                 case TIME_OUT:
                                                                                                     code = BoltDeviceActionResult.TIME_OUT;
                                                                                                     break;
                                                                                                 default:
                                                                                                     code = BoltDeviceActionResult.FAILED;
                                                                                                     break;
                                                                                             }

                                                                                             HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                                             Log.i(mTag,
                                                                                                   "completedAction() - send callback - action=" + action
                                                                                                           .getClass()
                                                                                                           .toString() +
                                                                                                   " result=" + code);

                                                                                             mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                                code,
                                                                                                                                result);

                                                                                         }
                                                                                     });

        // Goes through the READY-only overload, so a temperature change is refused while any other
        // action holds the device.
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean switchGradualMode(boolean on, BoltDeviceActionCallback actionCallback)
    {
        // Toggles the mode built by createColorModeCommand from a boolean. Gating, BUSY state and
        // the return to READY match switchBulb.
        Log.i(mTag, "switchGradualMode() - on=" + (on ? 1 : 0));

        ColorCommandAction action = ColorCommandAction.createColorModeCommand(mGattHolder,
                                                                              mTimer,
                                                                              mCallbackThread.getHandler(),
                                                                              mCharacteristics,
                                                                              on,
                                                                              new ActionListener()
                                                                              {
                                                                                  @Override
                                                                                  public
                                                                                  void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                                  {
                                                                                      // valid current working action
                                                                                      if (action != mCurrentAction)
                                                                                      {
                                                                                          return;
                                                                                      }

                                                                                      mState = BoltDeviceState.READY;
                                                                                      mCurrentAction = null;

                                                                                      if (mActionCallback == null)
                                                                                      {
                                                                                          Log.e(mTag,
                                                                                                "Can't send callback - mActionCallback=NULL");
                                                                                          return;
                                                                                      }

                                                                                      BoltDeviceActionResult code;

                                                                                      switch (resultCode)
                                                                                      {
                                                                                          case BLUETOOTH_OFF:
                                                                                              code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                              break;
                                                                                          case BLUETOOTH_GATT_ERROR:
                                                                                              code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                              break;
                                                                                          case SUCCESS:
                                                                                              code = BoltDeviceActionResult.SUCCESS;
                                                                                              break;
                                                                                          case TIME_OUT:
                                                                                              code = BoltDeviceActionResult.TIME_OUT;
                                                                                              break;
                                                                                          default:
                                                                                              code = BoltDeviceActionResult.FAILED;
                                                                                              break;
                                                                                      }

                                                                                      // This command returns no data, so the listener
                                                                                      // leaves the result map null.
                                                                                      HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                                      Log.i(mTag,
                                                                                            "completedAction() - send callback - action=" + action
                                                                                                    .getClass()
                                                                                                    .toString() +
                                                                                            " result=" + code);

                                                                                      mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                         code,
                                                                                                                         result);

                                                                                  }
                                                                              });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setDefaultColor(BoltDeviceActionCallback actionCallback)
    {
        // Sends the default-color command from createDefaultColorLedCommand, which takes no
        // parameters. The device goes BUSY and back to READY.
        Log.i(mTag, "setDefaultColor()");

        ColorCommandAction action = ColorCommandAction.createDefaultColorLedCommand(mGattHolder,
                                                                                    mTimer,
                                                                                    mCallbackThread.getHandler(),
                                                                                    mCharacteristics,
                                                                                    new ActionListener()
                                                                                    {
                                                                                        @Override
                                                                                        public
                                                                                        void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                                        {
                                                                                            // valid current working action
                                                                                            if (action != mCurrentAction)
                                                                                            {
                                                                                                return;
                                                                                            }

                                                                                            mState = BoltDeviceState.READY;
                                                                                            mCurrentAction = null;

                                                                                            if (mActionCallback == null)
                                                                                            {
                                                                                                Log.e(mTag,
                                                                                                      "Can't send callback - mActionCallback=NULL");
                                                                                                return;
                                                                                            }

                                                                                            BoltDeviceActionResult code;

                                                                                            switch (resultCode)
                                                                                            {
                                                                                                case BLUETOOTH_OFF:
                                                                                                    code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                                    break;
                                                                                                case BLUETOOTH_GATT_ERROR:
                                                                                                    code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                                    break;
                                                                                                case SUCCESS:
                                                                                                    code = BoltDeviceActionResult.SUCCESS;
                                                                                                    break;
                                                                                                case TIME_OUT:
                                                                                                    code = BoltDeviceActionResult.TIME_OUT;
                                                                                                    break;
                                                                                                default:
                                                                                                    code = BoltDeviceActionResult.FAILED;
                                                                                                    break;
                                                                                            }

                                                                                            HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                                            Log.i(mTag,
                                                                                                  "completedAction() - send callback - action=" + action
                                                                                                          .getClass()
                                                                                                          .toString() +
                                                                                                  " result=" + code);

                                                                                            mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                               code,
                                                                                                                               result);

                                                                                        }
                                                                                    });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setName(String name, BoltDeviceActionCallback actionCallback)
    {
        // Writes a new name through WriteNameAction. The string reaches the action without any
        // length or character check here, and completion restores READY without returning data.
        Log.i(mTag, "setName() - name=" + name);

        WriteNameAction action = new WriteNameAction(mGattHolder,
                                                     mTimer,
                                                     mCallbackThread.getHandler(),
                                                     mCharacteristics,
                                                     name,
                                                     new ActionListener()
                                                     {
                                                         @Override
                                                         public
                                                         void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                         {
                                                             // valid current working action
                                                             if (action != mCurrentAction)
                                                             {
                                                                 return;
                                                             }

                                                             // Name writes end in READY on every outcome.
                                                             mState = BoltDeviceState.READY;
                                                             mCurrentAction = null;

                                                             if (mActionCallback == null)
                                                             {
                                                                 Log.e(mTag,
                                                                       "Can't send callback - mActionCallback=NULL");
                                                                 return;
                                                             }

                                                             BoltDeviceActionResult code;

                                                             switch (resultCode)
                                                             {
                                                                 case BLUETOOTH_OFF:
                                                                     code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                     break;
                                                                 case BLUETOOTH_GATT_ERROR:
                                                                     code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                     break;
                                                                 case SUCCESS:
                                                                     code = BoltDeviceActionResult.SUCCESS;
                                                                     break;
                                                                 case TIME_OUT:
                                                                     code = BoltDeviceActionResult.TIME_OUT;
                                                                     break;
                                                                 default:
                                                                     code = BoltDeviceActionResult.FAILED;
                                                                     break;
                                                             }

                                                             HashMap<BoltDeviceActionKeys, Object> result = null;

                                                             Log.i(mTag,
                                                                   "completedAction() - send callback - action=" + action
                                                                           .getClass().toString() +
                                                                   " result=" + code);

                                                             mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                code,
                                                                                                result);

                                                         }
                                                     });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean getName(BoltDeviceActionCallback actionCallback)
    {
        // Reads the name through ReadNameAction and, on success, returns it under GET_NAME_VALUE.
        Log.i(mTag, "getName()");

        // ReadNameAction needs no input beyond the shared holder, timer, handler and
        // characteristic map.
        ReadNameAction action = new ReadNameAction(mGattHolder,
                                                   mTimer,
                                                   mCallbackThread.getHandler(),
                                                   mCharacteristics,
                                                   new ActionListener()
                                                   {
                                                       @Override
                                                       public
                                                       void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                       {
                                                           // valid current working action
                                                           if (action != mCurrentAction)
                                                           {
                                                               return;
                                                           }

                                                           mState = BoltDeviceState.READY;
                                                           mCurrentAction = null;

                                                           if (mActionCallback == null)
                                                           {
                                                               Log.e(mTag,
                                                                     "Can't send callback - mActionCallback=NULL");
                                                               return;
                                                           }

                                                           BoltDeviceActionResult code;

                                                           switch (resultCode)
                                                           {
                                                               case BLUETOOTH_OFF:
                                                                   code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                   break;
                                                               case BLUETOOTH_GATT_ERROR:
                                                                   code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                   break;
                                                               case SUCCESS:
                                                                   code = BoltDeviceActionResult.SUCCESS;
                                                                   break;
                                                               case TIME_OUT:
                                                                   code = BoltDeviceActionResult.TIME_OUT;
                                                                   break;
                                                               default:
                                                                   code = BoltDeviceActionResult.FAILED;
                                                                   break;
                                                           }

                                                           HashMap<BoltDeviceActionKeys, Object> result = null;

                                                           // Only a successful read builds a result map.
                                                           // Failures hand null to the callback, so callers
                                                           // must check the code before reading keys.
                                                           if (code == BoltDeviceActionResult.SUCCESS)
                                                           {
                                                               // Copies the value from the action's GET_NAME_VALUE
                                                               // key to the public key of the same name, passing
                                                               // the object across without conversion.
                                                               result = new HashMap<BoltDeviceActionKeys, Object>();
                                                               result.put(BoltDeviceActionKeys.GET_NAME_VALUE,
                                                                          map.get(BoltActionType.GET_NAME_VALUE));
                                                           }

                                                           Log.i(mTag,
                                                                 "completedAction() - send callback - action=" + action
                                                                         .getClass().toString() +
                                                                 " result=" + code);

                                                           mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                              code,
                                                                                              result);

                                                       }
                                                   });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean getColorStatus(BoltDeviceActionCallback actionCallback)
    {
        // Queries the current color state with a text command built from "S" and parses the reply
        // with BoltConfigAction.parseColorStatus. Two UUID strings name the characteristics used,
        // and on success the parsed map becomes the callback result.
        Log.i(mTag, "getColorStatus()");

        StringBuilder builder = new StringBuilder();

        builder.append("S");

        // ByteUtils.padRight is called with "," and 1 on the one-character builder; the bytes of
        // the returned string are what gets sent.
        String command = ByteUtils.padRight(builder, ",", (byte) 1);

        // Both UUIDs have the 16-bit-in-base-UUID form 0000xxxx-0000-1000-8000-00805f9b34fb; the
        // action gets them as strings, with the trailing 2 passed as given. String.getBytes() uses
        // the platform default charset, which for these ASCII characters gives one byte each.
        BoltConfigAction action = new BoltConfigAction(mGattHolder,
                                                       mTimer,
                                                       mCallbackThread.getHandler(),
                                                       mCharacteristics,
                                                       command.getBytes(),
                                                       "0000fff5-0000-1000-8000-00805f9b34fb",
                                                       "0000fff6-0000-1000-8000-00805f9b34fb",
                                                       2,
                                                       new ActionListener()
                                                       {
                                                           @Override
                                                           public
                                                           void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                           {
                                                               // valid current working action
                                                               if (action != mCurrentAction)
                                                               {
                                                                   return;
                                                               }

                                                               // The status query returns the device to READY
                                                               // before the parsed data is handed out.
                                                               mState = BoltDeviceState.READY;
                                                               mCurrentAction = null;

                                                               if (mActionCallback == null)
                                                               {
                                                                   Log.e(mTag,
                                                                         "Can't send callback - mActionCallback=NULL");
                                                                   return;
                                                               }

                                                               BoltDeviceActionResult code;

                                                               switch (resultCode)
                                                               {
                                                                   case BLUETOOTH_OFF:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                       break;
                                                                   case BLUETOOTH_GATT_ERROR:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                       break;
                                                                   case SUCCESS:
                                                                       code = BoltDeviceActionResult.SUCCESS;
                                                                       break;
                                                                   case TIME_OUT:
                                                                       code = BoltDeviceActionResult.TIME_OUT;
                                                                       break;
                                                                   default:
                                                                       code = BoltDeviceActionResult.FAILED;
                                                                       break;
                                                               }

                                                               HashMap<BoltDeviceActionKeys, Object> result = null;

                                                               // Parsing happens only on SUCCESS, so
                                                               // parseColorStatus is not reached for a failed or
                                                               // timed-out query.
                                                               if (code == BoltDeviceActionResult.SUCCESS)
                                                               {
                                                                   // The raw bytes under RESPONSE_CONFIG_VALUE become
                                                                   // the public result map; its keys come from
                                                                   // parseColorStatus.
                                                                   result = BoltConfigAction.parseColorStatus((byte[]) map
                                                                           .get(BoltActionType.RESPONSE_CONFIG_VALUE));
                                                               }

                                                               Log.i(mTag,
                                                                     "completedAction() - send callback - action=" + action
                                                                             .getClass().toString() + " " +
                                                                     "result=" + code);

                                                               mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                  code,
                                                                                                  result);

                                                           }
                                                       });

        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
   bolt info
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean getMacAddress(BoltDeviceActionCallback actionCallback)
    {
        // Asks for the MAC address through the shared getDeviceInfo path. The value comes back
        // under GET_MAC_ADDRESS_VALUE, and the call is rejected unless the device is READY.
        Log.i(mTag, "getMacAddress()");

        return getDeviceInfo(InfoCommand.MAC_ADDRESS, actionCallback);
    }

    public synchronized
    boolean getImageBFirmwareVersion(BoltDeviceActionCallback actionCallback)
    {
        // Reads the image B firmware version through getDeviceInfo with FIRMWARE_VERSION; the
        // value comes back under GET_IMAGE_B_FIRMWARE_VERSION_VALUE. Image A has its own method,
        // getImageAFirmwareVersion, which also works in OAD.
        Log.i(mTag, "getImageBFirmwareVersion()");

        return getDeviceInfo(InfoCommand.FIRMWARE_VERSION, actionCallback);
    }

    public synchronized
    boolean getSerialNumber(BoltDeviceActionCallback actionCallback)
    {
        // Picks the route by state: READY uses the info command, and OAD reads the serial number
        // with ReadSerialNumberAction. Either way the caller gets the value under
        // GET_SERIAL_NUMBER_VALUE, so the result shape does not depend on the mode.
        Log.i(mTag, "getSerialNumber()");

        // support working state OAD, READY
        if ((mState != BoltDeviceState.OAD) && (mState != BoltDeviceState.READY))
        {
            return false;
        }

        // send info command in working state READY
        if (mState == BoltDeviceState.READY)
        {
            // getDeviceInfo restores READY on completion, which matches the state this branch
            // started from.
            return getDeviceInfo(InfoCommand.SERIAL_NUMBER, actionCallback);
        }

        // read serial number in working state OAD
        ReadSerialNumberAction action = new ReadSerialNumberAction(mGattHolder,
                                                                   mTimer,
                                                                   mCallbackThread.getHandler(),
                                                                   mCharacteristics,
                                                                   new ActionListener()
                                                                   {
                                                                       // Listener for the OAD route only; the READY route
                                                                       // uses getDeviceInfo's listener.
                                                                       @Override
                                                                       public
                                                                       void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                       {
                                                                           // valid current working action
                                                                           if (action != mCurrentAction)
                                                                           {
                                                                               return;
                                                                           }

                                                                           // OAD is restored rather than READY, since this
                                                                           // branch runs only when the device started in OAD.
                                                                           mState = BoltDeviceState.OAD;
                                                                           mCurrentAction = null;

                                                                           if (mActionCallback == null)
                                                                           {
                                                                               Log.e(mTag,
                                                                                     "Can't send callback - mActionCallback=NULL");
                                                                               return;
                                                                           }

                                                                           BoltDeviceActionResult code;

                                                                           switch (resultCode)
                                                                           {
                                                                               case BLUETOOTH_OFF:
                                                                                   code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                   break;
                                                                               case BLUETOOTH_GATT_ERROR:
                                                                                   code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                   break;
                                                                               case SUCCESS:
                                                                                   code = BoltDeviceActionResult.SUCCESS;
                                                                                   break;
                                                                               case TIME_OUT:
                                                                                   code = BoltDeviceActionResult.TIME_OUT;
                                                                                   break;
                                                                               default:
                                                                                   code = BoltDeviceActionResult.FAILED;
                                                                                   break;
                                                                           }

                                                                           HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                           // As with the other reads, a failure leaves the
                                                                           // result null.
                                                                           if (code == BoltDeviceActionResult.SUCCESS)
                                                                           {
                                                                               result = new HashMap<BoltDeviceActionKeys, Object>();
                                                                               // The action reports under
                                                                               // GET_IMAGE_A_SERIAL_NUMBER; the value is moved to
                                                                               // the key the READY route uses.
                                                                               result.put(BoltDeviceActionKeys.GET_SERIAL_NUMBER_VALUE,
                                                                                          map.get(BoltActionType.GET_IMAGE_A_SERIAL_NUMBER));
                                                                           }

                                                                           Log.i(mTag,
                                                                                 "completedAction() - send callback - action=" + action
                                                                                         .getClass().toString() +
                                                                                 " result=" + code);

                                                                           mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                              code,
                                                                                                              result);
                                                                       }
                                                                   });

        // The three-argument startAction is used because the READY-only overload would reject this
        // call in OAD.
        return startAction(action, actionCallback, BoltDeviceState.BUSY);
    }

    public synchronized
    boolean updateFirmware(byte[] firmware, BoltOADMode mode, boolean force, final BoltDeviceOADCallback oadCallback, BoltDeviceActionCallback actionCallback)
    {
        // Sends a firmware image with OadAction from READY or OAD and reports progress through
        // oadCallback. The device is UPDATING until the action ends. Afterwards the GATT is closed
        // and the state is DISCONNECTED whatever the result, so the caller must connect and
        // prepare again. An array's toString() logs its type and identity hash, not the image
        // bytes.
        Log.i(mTag, "updateFirmware() - data=" + firmware.toString());

        // Both callbacks are required; a null one throws AssertionFailedError before any state
        // changes.
        Assert.assertNotNull("OADCallback must be not null.", oadCallback);
        Assert.assertNotNull("ActionCallback must be not null.", actionCallback);

        // support working state OAD, READY
        if ((mState != BoltDeviceState.OAD) && (mState != BoltDeviceState.READY))
        {
            return false;
        }

        // Besides the holder, OadAction gets mGattCallback, the device and mPrepareMode from the
        // last successful prepare, plus the requested BoltOADMode and force, all as given.
        OadAction action = new OadAction(mGattHolder,
                                         mTimer,
                                         mCallbackThread.getHandler(),
                                         mGattCallback,
                                         mBluetoothDevice,
                                         mCharacteristics,
                                         firmware,
                                         mPrepareMode,
                                         mode,
                                         force,
                                         new ProgressListener()
                                         {
                                             // Progress from a stopped or replaced action is
                                             // dropped. Other values go to oadCallback as the
                                             // action reports them, on whatever thread the action
                                             // calls from.
                                             @Override
                                             public
                                             void onProgress(GattAction action, byte progress)
                                             {
                                                 // valid current working action
                                                 if (action != mCurrentAction)
                                                 {
                                                     return;
                                                 }

                                                 if (oadCallback != null)
                                                 {
                                                     oadCallback.onUpdateOADProgress(BoltDevice.this,
                                                                                     progress);
                                                 }
                                             }
                                         },
                                         new ActionListener()
                                         {
                                             // Completion listener for the update, which ends the
                                             // connection instead of returning to READY or OAD.
                                             @Override
                                             public
                                             void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                             {
                                                 // valid current working action
                                                 if (action != mCurrentAction)
                                                 {
                                                     return;
                                                 }

                                                 // The link is closed on every outcome, SUCCESS
                                                 // included, before mState is set. The next connect()
                                                 // therefore starts without the GATT used for the
                                                 // update.
                                                 mGattHolder.closeGatt();
                                                 // DISCONNECTED here means connect() is the only
                                                 // gated call accepted next.
                                                 mState = BoltDeviceState.DISCONNECTED;

                                                 mCurrentAction = null;

                                                 if (mActionCallback == null)
                                                 {
                                                     Log.e(mTag,
                                                           "Can't send callback - mActionCallback=NULL");
                                                     return;
                                                 }

                                                 BoltDeviceActionResult code;

                                                 switch (resultCode)
                                                 {
                                                     case BLUETOOTH_OFF:
                                                         code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                         break;
                                                     case BLUETOOTH_GATT_ERROR:
                                                         code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                         break;
                                                     case SUCCESS:
                                                         code = BoltDeviceActionResult.SUCCESS;
                                                         break;
                                                     case TIME_OUT:
                                                         code = BoltDeviceActionResult.TIME_OUT;
                                                         break;
                                                     default:
                                                         code = BoltDeviceActionResult.FAILED;
                                                         break;
                                                 }

                                                 HashMap<BoltDeviceActionKeys, Object> result = null;

                                                 Log.i(mTag,
                                                       "completedAction() - send callback - action=" + action
                                                               .getClass().toString() + " result=" + code);

                                                 mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                    code,
                                                                                    result);

                                             }
                                         });

        // UPDATING blocks the other gated calls during the transfer; disconnect() can still stop
        // it.
        return startAction(action, actionCallback, BoltDeviceState.UPDATING);
    }

    public synchronized
    boolean getAllInfo(BoltDeviceActionCallback actionCallback)
    {
        // Reads several values in one GetAllInfoAction and, on success, copies eight entries into
        // the public map: brightness, color, color mode, image A and B firmware versions, name,
        // serial number and MAC address.
        Log.i(mTag, "getAllInfo()");

        GetAllInfoAction action = new GetAllInfoAction(mGattHolder,
                                                       mTimer,
                                                       mCallbackThread.getHandler(),
                                                       mCharacteristics,
                                                       new ActionListener()
                                                       {
                                                           @Override
                                                           public
                                                           void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                           {
                                                               // valid current working action
                                                               if (action != mCurrentAction)
                                                               {
                                                                   return;
                                                               }

                                                               // getAllInfo runs only from READY, since it uses the
                                                               // READY-only overload; unlike the serial-number and
                                                               // image-A reads it has no OAD route.
                                                               mState = BoltDeviceState.READY;
                                                               mCurrentAction = null;

                                                               if (mActionCallback == null)
                                                               {
                                                                   Log.e(mTag,
                                                                         "Can't send callback - mActionCallback=NULL");
                                                                   return;
                                                               }

                                                               BoltDeviceActionResult code;

                                                               switch (resultCode)
                                                               {
                                                                   case BLUETOOTH_OFF:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                       break;
                                                                   case BLUETOOTH_GATT_ERROR:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                       break;
                                                                   case SUCCESS:
                                                                       code = BoltDeviceActionResult.SUCCESS;
                                                                       break;
                                                                   case TIME_OUT:
                                                                       code = BoltDeviceActionResult.TIME_OUT;
                                                                       break;
                                                                   default:
                                                                       code = BoltDeviceActionResult.FAILED;
                                                                       break;
                                                               }

                                                               HashMap<BoltDeviceActionKeys, Object> result = null;

                                                               if (code == BoltDeviceActionResult.SUCCESS)
                                                               {
                                                                   // Each entry is copied by key without checks, so a
                                                                   // key the action did not fill comes through as a
                                                                   // null value in the public map.
                                                                   result = new HashMap<BoltDeviceActionKeys, Object>();
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_BRIGHTNESS,
                                                                              map.get(BoltActionType.GET_ALL_INFO_BRIGHTNESS));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_COLOR_VALUE,
                                                                              map.get(BoltActionType.GET_ALL_INFO_COLOR));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_COLOR_MODE,
                                                                              map.get(BoltActionType.GET_ALL_INFO_COLOR_MODE));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_IMAGE_A_FIRMWARE_VERSION,
                                                                              map.get(BoltActionType.GET_ALL_INFO_IMAGE_A_FIRMWARE_VERSION));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_IMAGE_B_FIRMWARE_VERSION,
                                                                              map.get(BoltActionType.GET_ALL_INFO_IMAGE_B_FIRMWARE_VERSION));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_NAME,
                                                                              map.get(BoltActionType.GET_ALL_INFO_NAME));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_SERIAL_NUMBER,
                                                                              map.get(BoltActionType.GET_ALL_INFO_SERIAL_NUMBER));
                                                                   result.put(BoltDeviceActionKeys.GET_ALL_INFO_MAC_ADDRESS,
                                                                              map.get(BoltActionType.GET_ALL_INFO_MAC_ADDRESS));
                                                               }

                                                               Log.i(mTag,
                                                                     "completedAction() - send callback - action=" + action
                                                                             .getClass().toString() +
                                                                     " result=" + code);

                                                               mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                  code,
                                                                                                  result);

                                                           }
                                                       });

        // BUSY holds the device until all the reads have finished or failed as one action.
        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
   light show + brightness
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean startLightShow(LIGHTSHOW lightshow, BoltDeviceActionCallback actionCallback)
    {
        // Writes a light-show command to the 0000fff7 characteristic through the generic
        // ColorCommandAction constructor. The payload is the ASCII prefix "LS" followed by the
        // LIGHTSHOW bytes.
        Log.i(mTag, "startLightShow()");

        // A null show fails here, before the buffer is built.
        Assert.assertNotNull("Light show must be not null", lightshow);

        // ByteBuffer.allocate zero-fills, and array() returns the whole backing array, so the
        // payload is 20 bytes: 2 for "LS", then the show bytes, then zeros. More than 18 show
        // bytes would throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(20);

        buffer.put("LS".getBytes());
        // getProximity decodes a LIGHTSHOW from 14 bytes. With a 14-byte encoding, the payload
        // here is 2 + 14 = 16 bytes followed by 4 zeros.
        buffer.put(lightshow.toBytes());

        // The generic constructor takes the finished payload, the target UUID and the 2 as given,
        // instead of building the payload from typed arguments like the factories above.
        ColorCommandAction action = new ColorCommandAction(mGattHolder,
                                                           mTimer,
                                                           mCallbackThread.getHandler(),
                                                           mCharacteristics,
                                                           buffer.array(),
                                                           "0000fff7-0000-1000-8000-00805f9b34fb",
                                                           2,
                                                           new ActionListener()
                                                           {
                                                               @Override
                                                               public
                                                               void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                       map)
                                                               {
                                                                   // valid current working action
                                                                   if (action != mCurrentAction)
                                                                   {
                                                                       return;
                                                                   }

                                                                   // Light-show commands also return to READY on every
                                                                   // outcome.
                                                                   mState = BoltDeviceState.READY;
                                                                   mCurrentAction = null;

                                                                   if (mActionCallback == null)
                                                                   {
                                                                       Log.e(mTag,
                                                                             "Can't send callback - mActionCallback=NULL");
                                                                       return;
                                                                   }

                                                                   BoltDeviceActionResult code;

                                                                   switch (resultCode)
                                                                   {
                                                                       case BLUETOOTH_OFF:
                                                                           code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                           break;
                                                                       case BLUETOOTH_GATT_ERROR:
                                                                           code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                           break;
                                                                       case SUCCESS:
                                                                           code = BoltDeviceActionResult.SUCCESS;
                                                                           break;
                                                                       case TIME_OUT:
                                                                           code = BoltDeviceActionResult.TIME_OUT;
                                                                           break;
                                                                       default:
                                                                           code = BoltDeviceActionResult.FAILED;
                                                                           break;
                                                                   }

                                                                   HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                   Log.i(mTag,
                                                                         "completedAction() - send callback - action=" + action
                                                                                 .getClass().toString() +
                                                                         " result=" + code);

                                                                   mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                      code,
                                                                                                      result);

                                                               }
                                                           });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setLightShowBrightness(byte brightness, BoltDeviceActionCallback actionCallback)
    {
        // Sets the light-show brightness with the ASCII command "LSBRIGHTNESSSET" and one
        // brightness byte, sent to the same characteristic as startLightShow.
        Log.i(mTag, "setLightShowBrightness()");

        // Same fixed 20-byte frame as startLightShow; unused trailing bytes stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        // The 15-character prefix fills indexes 0 to 14, so the brightness lands at index 15 and
        // indexes 16 to 19 stay zero.
        buffer.put("LSBRIGHTNESSSET".getBytes());
        // The value passes through ByteUtils.clampPercent before it is written; the caller's byte
        // is not written directly.
        buffer.put(ByteUtils.clampPercent(brightness));

        ColorCommandAction action = new ColorCommandAction(mGattHolder,
                                                           mTimer,
                                                           mCallbackThread.getHandler(),
                                                           mCharacteristics,
                                                           buffer.array(),
                                                           "0000fff7-0000-1000-8000-00805f9b34fb",
                                                           2,
                                                           new ActionListener()
                                                           {
                                                               @Override
                                                               public
                                                               void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                       map)
                                                               {
                                                                   // valid current working action
                                                                   if (action != mCurrentAction)
                                                                   {
                                                                       return;
                                                                   }

                                                                   mState = BoltDeviceState.READY;
                                                                   mCurrentAction = null;

                                                                   if (mActionCallback == null)
                                                                   {
                                                                       Log.e(mTag,
                                                                             "Can't send callback - mActionCallback=NULL");
                                                                       return;
                                                                   }

                                                                   BoltDeviceActionResult code;

                                                                   switch (resultCode)
                                                                   {
                                                                       case BLUETOOTH_OFF:
                                                                           code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                           break;
                                                                       case BLUETOOTH_GATT_ERROR:
                                                                           code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                           break;
                                                                       case SUCCESS:
                                                                           code = BoltDeviceActionResult.SUCCESS;
                                                                           break;
                                                                       case TIME_OUT:
                                                                           code = BoltDeviceActionResult.TIME_OUT;
                                                                           break;
                                                                       default:
                                                                           code = BoltDeviceActionResult.FAILED;
                                                                           break;
                                                                   }

                                                                   HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                   Log.i(mTag,
                                                                         "completedAction() - send callback - action=" + action
                                                                                 .getClass().toString() +
                                                                         " result=" + code);

                                                                   mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                      code,
                                                                                                      result);

                                                               }
                                                           });

        // Same READY-only gate and BUSY state as the other write commands.
        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
   pincode
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean resetPinCode(BoltDeviceActionCallback actionCallback)
    {
        // Runs PinCodeAction with the RESET operation and a null passcode; the 10000 argument is
        // passed as given. Completion restores READY and reports no data.
        Log.i(mTag, "resetPinCode()");

        // PinCodeAction is shared with verifyPinCode; the operation argument selects RESET here.
        PinCodeAction action = new PinCodeAction(mGattHolder,
                                                 mTimer,
                                                 10000,
                                                 mCallbackThread.getHandler(),
                                                 mCharacteristics,
                                                 PincodeOperation.RESET,
                                                 null,
                                                 new ActionListener()
                                                 {
                                                     @Override
                                                     public
                                                     void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                     {
                                                         // valid current working action
                                                         if (action != mCurrentAction)
                                                         {
                                                             return;
                                                         }

                                                         // READY returns on every outcome, so a failed reset
                                                         // leaves the device usable for a retry.
                                                         mState = BoltDeviceState.READY;
                                                         mCurrentAction = null;

                                                         if (mActionCallback == null)
                                                         {
                                                             Log.e(mTag,
                                                                   "Can't send callback - mActionCallback=NULL");
                                                             return;
                                                         }

                                                         BoltDeviceActionResult code;

                                                         switch (resultCode)
                                                         {
                                                             case BLUETOOTH_OFF:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                 break;
                                                             case BLUETOOTH_GATT_ERROR:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                 break;
                                                             case SUCCESS:
                                                                 code = BoltDeviceActionResult.SUCCESS;
                                                                 break;
                                                             case TIME_OUT:
                                                                 code = BoltDeviceActionResult.TIME_OUT;
                                                                 break;
                                                             default:
                                                                 code = BoltDeviceActionResult.FAILED;
                                                                 break;
                                                         }

                                                         HashMap<BoltDeviceActionKeys, Object> result = null;

                                                         Log.i(mTag,
                                                               "completedAction() - send callback - action=" + action
                                                                       .getClass().toString() +
                                                               " result=" + code);

                                                         mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                            code,
                                                                                            result);

                                                     }
                                                 });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean setPinCode(String passcode, BoltDeviceActionCallback actionCallback)
    {
        // Sets a new PIN through SetPinCodeAction. The string goes to the action as given, with no
        // format check in this method, and the result code is the only answer.
        Log.i(mTag, "setPinCode()");

        SetPinCodeAction action = new SetPinCodeAction(mGattHolder,
                                                       mTimer,
                                                       mCallbackThread.getHandler(),
                                                       mCharacteristics,
                                                       passcode,
                                                       new ActionListener()
                                                       {
                                                           @Override
                                                           public
                                                           void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                           {
                                                               // valid current working action
                                                               if (action != mCurrentAction)
                                                               {
                                                                   return;
                                                               }

                                                               // SetPinCodeAction, like the other commands, returns
                                                               // the device to READY whatever the result.
                                                               mState = BoltDeviceState.READY;
                                                               mCurrentAction = null;

                                                               if (mActionCallback == null)
                                                               {
                                                                   Log.e(mTag,
                                                                         "Can't send callback - mActionCallback=NULL");
                                                                   return;
                                                               }

                                                               BoltDeviceActionResult code;

                                                               switch (resultCode)
                                                               {
                                                                   case BLUETOOTH_OFF:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                       break;
                                                                   case BLUETOOTH_GATT_ERROR:
                                                                       code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                       break;
                                                                   case SUCCESS:
                                                                       code = BoltDeviceActionResult.SUCCESS;
                                                                       break;
                                                                   case TIME_OUT:
                                                                       code = BoltDeviceActionResult.TIME_OUT;
                                                                       break;
                                                                   default:
                                                                       code = BoltDeviceActionResult.FAILED;
                                                                       break;
                                                               }

                                                               HashMap<BoltDeviceActionKeys, Object> result = null;

                                                               Log.i(mTag,
                                                                     "completedAction() - send callback - action=" + action
                                                                             .getClass().toString() +
                                                                     " result=" + code);

                                                               mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                  code,
                                                                                                  result);

                                                           }
                                                       });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean verifyPinCode(String passcode, BoltDeviceActionCallback actionCallback)
    {
        // Uses the same PinCodeAction as resetPinCode, with VERIFY and the supplied passcode.
        // Whether the PIN matched is carried only by the result code, since no data map is
        // returned.
        Log.i(mTag, "verifyPinCode()");

        PinCodeAction action = new PinCodeAction(mGattHolder,
                                                 mTimer,
                                                 10000,
                                                 mCallbackThread.getHandler(),
                                                 mCharacteristics,
                                                 PincodeOperation.VERIFY,
                                                 passcode,
                                                 new ActionListener()
                                                 {
                                                     @Override
                                                     public
                                                     void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                     {
                                                         // valid current working action
                                                         if (action != mCurrentAction)
                                                         {
                                                             return;
                                                         }

                                                         // The state does not depend on the verification
                                                         // outcome: READY returns in every case.
                                                         mState = BoltDeviceState.READY;
                                                         mCurrentAction = null;

                                                         if (mActionCallback == null)
                                                         {
                                                             Log.e(mTag,
                                                                   "Can't send callback - mActionCallback=NULL");
                                                             return;
                                                         }

                                                         BoltDeviceActionResult code;

                                                         switch (resultCode)
                                                         {
                                                             case BLUETOOTH_OFF:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                 break;
                                                             case BLUETOOTH_GATT_ERROR:
                                                                 code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                 break;
                                                             case SUCCESS:
                                                                 code = BoltDeviceActionResult.SUCCESS;
                                                                 break;
                                                             case TIME_OUT:
                                                                 code = BoltDeviceActionResult.TIME_OUT;
                                                                 break;
                                                             default:
                                                                 code = BoltDeviceActionResult.FAILED;
                                                                 break;
                                                         }

                                                         HashMap<BoltDeviceActionKeys, Object> result = null;

                                                         Log.i(mTag,
                                                               "completedAction() - send callback - action=" + action
                                                                       .getClass().toString() +
                                                               " result=" + code);

                                                         mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                            code,
                                                                                            result);

                                                     }
                                                 });

        return startAction(action, actionCallback);
    }

    public synchronized
    boolean getImageAFirmwareVersion(BoltDeviceActionCallback actionCallback)
    {
        // Reads the image A firmware version with ReadFirmwareAAction, which is accepted in OAD as
        // well as READY. The starting state is captured so completion returns the device to it,
        // while BUSY blocks other calls during the read.
        Log.i(mTag, "getImageAFirmwareVersion()");

        // support working state OAD, READY
        if ((mState != BoltDeviceState.OAD) && (mState != BoltDeviceState.READY))
        {
            // DISCONNECTED, CONNECTED and working states are refused; a read of image A needs a
            // prepared device.
            return false;
        }

        // working state restored after the read
        final BoltDeviceState previousState = mState;

        // ReadFirmwareAAction works from the characteristic map stored by prepare, which exists in
        // both READY and OAD.
        ReadFirmwareAAction action = new ReadFirmwareAAction(mGattHolder,
                                                             mTimer,
                                                             mCallbackThread.getHandler(),
                                                             mCharacteristics,
                                                             new ActionListener()
                                                             {
                                                                 @Override
                                                                 public
                                                                 void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                                 {
                                                                     // valid current working action
                                                                     if (action != mCurrentAction)
                                                                     {
                                                                         return;
                                                                     }

                                                                     // Example: started in OAD, the device goes OAD,
                                                                     // BUSY, OAD; started in READY, it goes back to
                                                                     // READY.
                                                                     mState = previousState;
                                                                     mCurrentAction = null;

                                                                     if (mActionCallback == null)
                                                                     {
                                                                         Log.e(mTag,
                                                                               "Can't send callback - mActionCallback=NULL");
                                                                         return;
                                                                     }

                                                                     BoltDeviceActionResult code;

                                                                     switch (resultCode)
                                                                     {
                                                                         case BLUETOOTH_OFF:
                                                                             code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                             break;
                                                                         case BLUETOOTH_GATT_ERROR:
                                                                             code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                             break;
                                                                         case SUCCESS:
                                                                             code = BoltDeviceActionResult.SUCCESS;
                                                                             break;
                                                                         case TIME_OUT:
                                                                             code = BoltDeviceActionResult.TIME_OUT;
                                                                             break;
                                                                         default:
                                                                             code = BoltDeviceActionResult.FAILED;
                                                                             break;
                                                                     }

                                                                     HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                     // A failed read gives the caller a null map.
                                                                     if (code == BoltDeviceActionResult.SUCCESS)
                                                                     {
                                                                         result = new HashMap<BoltDeviceActionKeys, Object>();
                                                                         // The version is forwarded under
                                                                         // GET_IMAGE_A_FIRMWARE_VERSION_VALUE as the action
                                                                         // returned it.
                                                                         result.put(BoltDeviceActionKeys.GET_IMAGE_A_FIRMWARE_VERSION_VALUE,
                                                                                    map.get(BoltActionType.GET_IMAGE_A_FIRMWARE_VERSION));
                                                                     }

                                                                     Log.i(mTag,
                                                                           "completedAction() - send callback - action=" + action
                                                                                   .getClass().toString() +
                                                                           " result=" + code);

                                                                     mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                        code,
                                                                                                        result);
                                                                 }
                                                             });

        // BUSY is entered through the three-argument overload, since the READY-only one would
        // refuse the OAD case.
        return startAction(action, actionCallback, BoltDeviceState.BUSY);
    }

/*
   --------------------------------------------------------------------------------------------------
   private - action control, start, connect, stop, completed...
   --------------------------------------------------------------------------------------------------
 */

    private
    boolean startAction(GattAction action, BoltDeviceActionCallback actionCallback, BoltDeviceState state)
    {
        // Core of every start: records the action and callback, moves mState to the working state
        // and calls start(). The assertion makes a null callback fail before any field changes.
        Assert.assertNotNull("Action callback must be not null", actionCallback);

        // save callback, action
        mActionCallback = actionCallback;
        // The action becomes current before start() runs, because GATT events and the listeners
        // accept only mCurrentAction. An action that reported before being recorded would be
        // treated as no longer current.
        mCurrentAction = action;

        // keep previous state, restored when the action fails to start
        BoltDeviceState exception = mState;

        // start action, update current action, state
        mState = state;

        // mState is set before start(), so a completion that arrives right away is not
        // overwritten. The listener's READY, OAD or other state is then the last write.
        if (!mCurrentAction.start())
        {
            // Example: READY, then BUSY, then READY again when start() returns false; the caller
            // sees false.
            mState = exception;
            return false;
        }

        // true means the action started, not that it succeeded; the outcome comes through the
        // listener.
        return true;
    }

    /**
     * Overload for characteristic-write actions: accepts them only in READY and runs them as BUSY.
     * The simple command, config, info, group, passcode and proximity methods go through here, so
     * READY is their common precondition.
     */
    private
    boolean startAction(CharacteristicWriteAction action, BoltDeviceActionCallback actionCallback)
    {
        // commands are only accepted in working state READY
        if (mState != BoltDeviceState.READY)
        {
            // No field changes on rejection; the action built by the caller is simply not used.
            return false;
        }

        // BUSY is the working state for all of these actions, and their listeners replace it on
        // completion.
        return startAction(action, actionCallback, BoltDeviceState.BUSY);
    }

/*
   --------------------------------------------------------------------------------------------------
   get device info
   --------------------------------------------------------------------------------------------------
 */

    private
    boolean getDeviceInfo(final InfoCommand command, BoltDeviceActionCallback actionCallback)
    {
        // Shared by getMacAddress, getImageBFirmwareVersion and the READY branch of
        // getSerialNumber. WriteVerifyAction sends the InfoCommand, and the answer under
        // GET_BOLT_INFO_VALUE is filed under a public key chosen from the command. Not
        // synchronized itself; its callers hold the lock.
        WriteVerifyAction action = new WriteVerifyAction(mGattHolder,
                                                         mTimer,
                                                         mCallbackThread.getHandler(),
                                                         mCharacteristics,
                                                         command,
                                                         new ActionListener()
                                                         {
                                                             @Override
                                                             public
                                                             void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object> map)
                                                             {
                                                                 // valid current working action
                                                                 if (action != mCurrentAction)
                                                                 {
                                                                     return;
                                                                 }

                                                                 // All three info requests start from READY, so READY
                                                                 // is restored here.
                                                                 mState = BoltDeviceState.READY;
                                                                 mCurrentAction = null;

                                                                 if (mActionCallback == null)
                                                                 {
                                                                     Log.e(mTag,
                                                                           "Can't send callback - mActionCallback=NULL");
                                                                     return;
                                                                 }

                                                                 BoltDeviceActionResult code;

                                                                 switch (resultCode)
                                                                 {
                                                                     case BLUETOOTH_OFF:
                                                                         code = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                         break;
                                                                     case BLUETOOTH_GATT_ERROR:
                                                                         code = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                         break;
                                                                     case SUCCESS:
                                                                         code = BoltDeviceActionResult.SUCCESS;
                                                                         break;
                                                                     case TIME_OUT:
                                                                         code = BoltDeviceActionResult.TIME_OUT;
                                                                         break;
                                                                     default:
                                                                         code = BoltDeviceActionResult.FAILED;
                                                                         break;
                                                                 }

                                                                 HashMap<BoltDeviceActionKeys, Object> result = null;

                                                                 if (code == BoltDeviceActionResult.SUCCESS)
                                                                 {
                                                                     // The map is built only on SUCCESS and then holds a
                                                                     // single entry.
                                                                     result = new HashMap<BoltDeviceActionKeys, Object>();

                                                                     // MAC_ADDRESS, and any command other than the two
                                                                     // tested below, maps to GET_MAC_ADDRESS_VALUE.
                                                                     // Example: SERIAL_NUMBER gives
                                                                     // GET_SERIAL_NUMBER_VALUE, and FIRMWARE_VERSION
                                                                     // gives GET_IMAGE_B_FIRMWARE_VERSION_VALUE.
                                                                     BoltDeviceActionKeys key =
                                                                             BoltDeviceActionKeys.GET_MAC_ADDRESS_VALUE;

                                                                     if (command == InfoCommand.FIRMWARE_VERSION)
                                                                     {
                                                                         key = BoltDeviceActionKeys.GET_IMAGE_B_FIRMWARE_VERSION_VALUE;
                                                                     }
                                                                     else if (command == InfoCommand.SERIAL_NUMBER)
                                                                     {
                                                                         key = BoltDeviceActionKeys.GET_SERIAL_NUMBER_VALUE;
                                                                     }

                                                                     // The value object is passed on unchanged; only its
                                                                     // key differs by command.
                                                                     result.put(key,
                                                                                map.get(BoltActionType.GET_BOLT_INFO_VALUE));
                                                                 }

                                                                 Log.i(mTag,
                                                                       "completedAction() - send callback - action=" + action
                                                                               .getClass().toString() +
                                                                       " result=" + code);

                                                                 mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                    code,
                                                                                                    result);

                                                             }
                                                         });

        // The READY-only overload does the state check, so getMacAddress and
        // getImageBFirmwareVersion need none of their own.
        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
    disconnection event, rssi
   --------------------------------------------------------------------------------------------------
 */

    @Override
    public
    void update(Observable observable, Object o)
    {
        // registered observer reports a lost connection
        disconnect();

        // EventRegistry reports a lost connection through update(). disconnect() queues the
        // teardown first, then the device callback hears onDisconnectUnexpectedly on the caller's
        // thread. Both arguments are ignored. update() is not synchronized, but disconnect() is.
        if (mDeviceCallback != null)
        {
            mDeviceCallback.onDisconnectUnexpectedly(BoltDevice.this);
        }
    }

    /**
     * Requests a signal-strength reading and returns whether the request was issued; the value
     * arrives later in onReadRemoteRssi through rssiCallback. It is not an action, so it leaves
     * mState alone and is not turned away while an action runs.
     */
    public synchronized
    boolean readRSSI(BoltDeviceReadRSSICallback rssiCallback)
    {
        // Stays false when the state or the held GATT rules out a request.
        boolean success = false;

        // device must be connected
        if (mState.getValue() >= BoltDeviceState.CONNECTED.getValue())
        {
            // The state test compares BoltDeviceState numeric values, so every state whose value
            // is at least CONNECTED's passes; that ordering comes from BoltDeviceState. A held
            // GATT is required as well, because the request is issued on it directly.
            if ((mGattHolder != null) && (mGattHolder.getGatt() != null))
            {
                // Stored before the request, so the posted result finds this callback.
                mRssiCallback = rssiCallback;

                // The boolean returned by readRemoteRssi is not used; success only records that
                // the call was made.
                mGattHolder.getGatt()
                           .readRemoteRssi();
                success = true;
            }
        }

        return success;
    }

/*
   --------------------------------------------------------------------------------------------------
    groups
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean assignGroup(byte groupNumber, BoltDeviceActionCallback actionCallback)
    {
        // Adds the bulb to a group with createStatusCommand and groupNumber. A reply shorter than
        // 4 bytes, or one whose byte 3 equals AddStatus.FULL, turns a transport SUCCESS into
        // FAILED. Other replies count as success, and no data is returned.
        Log.i(mTag, "assignGroup()");

        // create command go
        BoltConfigAction action = BoltConfigAction.createStatusCommand(mGattHolder,
                                                                       mTimer,
                                                                       mCallbackThread.getHandler(),
                                                                       mCharacteristics,
                                                                       groupNumber,
                                                                       new ActionListener()
                                                                       {
                                                                           @Override
                                                                           public
                                                                           void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                   map)
                                                                           {
                                                                               // The reply is checked before the test for a current
                                                                               // action, but a downgraded code only matters when
                                                                               // the action is still current.
                                                                               if (resultCode == BoltResultCode.SUCCESS)
                                                                               {
                                                                                   // basic validate for parse && push
                                                                                   byte[] response = (byte[]) (byte[]) map
                                                                                           .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                   // Byte 3 is the status byte, so at least 4 bytes are
                                                                                   // needed before reading it; a null reply fails the
                                                                                   // same way.
                                                                                   if ((response == null) || (response.length < 4))
                                                                                   {
                                                                                       Log.e(mTag,
                                                                                             "<assignGroup()> onCompleted() - invalid response.");
                                                                                       resultCode = BoltResultCode.FAILED;
                                                                                   }
                                                                                   // mask slot state
                                                                                   else if (response[3] == AddStatus.FULL.value)
                                                                                   {
                                                                                       // Example: a reply whose index 3 holds
                                                                                       // AddStatus.FULL.value is logged as a full slot and
                                                                                       // reported as FAILED through the default branch
                                                                                       // below.
                                                                                       Log.e(mTag,
                                                                                             "<assignGroup()> onCompleted() - full slot.");
                                                                                       resultCode = BoltResultCode.FAILED;
                                                                                   }
                                                                               }

                                                                               // single action has been stop and reset
                                                                               if (action != mCurrentAction)
                                                                               {
                                                                                   return;
                                                                               }

                                                                               // Here mCurrentAction is cleared before mState is
                                                                               // set, the reverse of the command listeners; both
                                                                               // writes happen before the callback.
                                                                               mCurrentAction = null;
                                                                               mState = BoltDeviceState.READY;

                                                                               // send notify
                                                                               if (mActionCallback == null)
                                                                               {
                                                                                   Log.e(mTag,
                                                                                         "Can't send callback - mActionCallback=NULL");
                                                                                   return;
                                                                               }

                                                                               // The group and proximity listeners call the mapped
                                                                               // value result and the data map callbackResult, but
                                                                               // map codes exactly as the other listeners do.
                                                                               BoltDeviceActionResult result;

                                                                               switch (resultCode)
                                                                               {
                                                                                   case BLUETOOTH_OFF:
                                                                                       result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                       break;
                                                                                   case BLUETOOTH_GATT_ERROR:
                                                                                       result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                       break;
                                                                                   case SUCCESS:
                                                                                       result = BoltDeviceActionResult.SUCCESS;
                                                                                       break;
                                                                                   case TIME_OUT:
                                                                                       result = BoltDeviceActionResult.TIME_OUT;
                                                                                       break;
                                                                                   default:
                                                                                       result = BoltDeviceActionResult.FAILED;
                                                                                       break;
                                                                               }

                                                                               // Adding to a group returns no data, only the
                                                                               // result.
                                                                               HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                               Log.i(mTag,
                                                                                     "completedAction() - send " +
                                                                                     "callback - action=" + action
                                                                                             .getClass().toString
                                                                                                     () + " result=" + result);

                                                                               mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                  result,
                                                                                                                  callbackResult);
                                                                           }
                                                                       });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean removeGroup(byte groupNumber, BoltDeviceActionCallback actionCallback)
    {
        // Removes a group membership through createSetCommand. Success needs a reply of at least 4
        // bytes whose byte 3 equals LookupStatus.SUCCESS; anything else there becomes FAILED.
        Log.i(mTag, "removeGroup()");

        // create command go
        BoltConfigAction action = BoltConfigAction.createSetCommand(mGattHolder,
                                                                    mTimer,
                                                                    mCallbackThread.getHandler(),
                                                                    mCharacteristics,
                                                                    groupNumber,
                                                                    new ActionListener()
                                                                    {
                                                                        @Override
                                                                        public
                                                                        void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                map)
                                                                        {
                                                                            // Validation applies only when the transport
                                                                            // reported SUCCESS; other codes pass through
                                                                            // unchanged.
                                                                            if (resultCode == BoltResultCode.SUCCESS)
                                                                            {
                                                                                // basic validate for parse && push
                                                                                byte[] response = (byte[]) (byte[]) map
                                                                                        .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                if ((response == null) || (response.length < 4))
                                                                                {
                                                                                    Log.e(mTag,
                                                                                          "<removeGroup()> onCompleted() - invalid response.");
                                                                                    resultCode = BoltResultCode.FAILED;
                                                                                }
                                                                                // mask lookup state
                                                                                else if (response[3] != LookupStatus.SUCCESS.value)
                                                                                {
                                                                                    // Any status other than LookupStatus.SUCCESS is
                                                                                    // logged as a group not found and reported as
                                                                                    // FAILED.
                                                                                    Log.e(mTag,
                                                                                          "<removeGroup()> onCompleted() " +
                                                                                          "- group not found.");
                                                                                    resultCode = BoltResultCode.FAILED;
                                                                                }
                                                                            }

                                                                            // single action has been stop and reset
                                                                            if (action != mCurrentAction)
                                                                            {
                                                                                return;
                                                                            }

                                                                            // As in assignGroup, a downgraded reply still frees
                                                                            // the device, with READY restored before the
                                                                            // callback.
                                                                            mCurrentAction = null;
                                                                            mState = BoltDeviceState.READY;

                                                                            // send notify
                                                                            if (mActionCallback == null)
                                                                            {
                                                                                Log.e(mTag,
                                                                                      "Can't send callback - mActionCallback=NULL");
                                                                                return;
                                                                            }

                                                                            BoltDeviceActionResult result;

                                                                            switch (resultCode)
                                                                            {
                                                                                case BLUETOOTH_OFF:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                    break;
                                                                                case BLUETOOTH_GATT_ERROR:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                    break;
                                                                                case SUCCESS:
                                                                                    result = BoltDeviceActionResult.SUCCESS;
                                                                                    break;
                                                                                case TIME_OUT:
                                                                                    result = BoltDeviceActionResult.TIME_OUT;
                                                                                    break;
                                                                                default:
                                                                                    result = BoltDeviceActionResult.FAILED;
                                                                                    break;
                                                                            }

                                                                            HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                            Log.i(mTag,
                                                                                  "completedAction() - send " +
                                                                                  "callback - action=" + action
                                                                                          .getClass().toString() +
                                                                                  " result=" + result);

                                                                            mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                               result,
                                                                                                               callbackResult);
                                                                        }
                                                                    });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean getGroups(BoltDeviceActionCallback actionCallback)
    {
        // Queries group membership with createQueryCommand and returns the group bytes under
        // GET_GROUPS_LIST. The reply carries a count at index 3 and that many group bytes starting
        // at index 4.
        Log.i(mTag, "getGroups()");

        // create command && start action
        BoltConfigAction action = BoltConfigAction.createQueryCommand(mGattHolder,
                                                                      mTimer,
                                                                      mCallbackThread.getHandler(),
                                                                      mCharacteristics,
                                                                      new ActionListener()
                                                                      {
                                                                          @Override
                                                                          public
                                                                          void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                  map)
                                                                          {
                                                                              // Both checks below must pass for the extraction
                                                                              // further down to read within the reply.
                                                                              if (resultCode == BoltResultCode.SUCCESS)
                                                                              {
                                                                                  // basic validate for parse && push
                                                                                  byte[] response = (byte[]) (byte[]) map
                                                                                          .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                  if ((response == null) || (response.length < 4))
                                                                                  {
                                                                                      Log.e(mTag,
                                                                                            "<getGroups()> " + "onCompleted() - invalid response.");
                                                                                      resultCode = BoltResultCode.FAILED;
                                                                                  }
                                                                                  // group list must fit in the response
                                                                                  else if (response.length < 4 + response[3])
                                                                                  {
                                                                                      // The count must fit the reply: with response.length
                                                                                      // 7, a count of 3 passes (groups at 4, 5, 6), while
                                                                                      // a count of 4 needs 8 bytes and fails.
                                                                                      Log.e(mTag,
                                                                                            "<getGroups()> " + "onCompleted() - invalid group count.");
                                                                                      resultCode = BoltResultCode.FAILED;
                                                                                  }
                                                                              }

                                                                              // single action has been stop and reset
                                                                              if (action != mCurrentAction)
                                                                              {
                                                                                  return;
                                                                              }

                                                                              // READY returns before the group list is handed to
                                                                              // the caller.
                                                                              mCurrentAction = null;
                                                                              mState = BoltDeviceState.READY;

                                                                              // send notify
                                                                              if (mActionCallback == null)
                                                                              {
                                                                                  Log.e(mTag,
                                                                                        "Can't send callback - mActionCallback=NULL");
                                                                                  return;
                                                                              }

                                                                              BoltDeviceActionResult result;

                                                                              switch (resultCode)
                                                                              {
                                                                                  case BLUETOOTH_OFF:
                                                                                      result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                      break;
                                                                                  case BLUETOOTH_GATT_ERROR:
                                                                                      result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                      break;
                                                                                  case SUCCESS:
                                                                                      result = BoltDeviceActionResult.SUCCESS;
                                                                                      break;
                                                                                  case TIME_OUT:
                                                                                      result = BoltDeviceActionResult.TIME_OUT;
                                                                                      break;
                                                                                  default:
                                                                                      result = BoltDeviceActionResult.FAILED;
                                                                                      break;
                                                                              }

                                                                              HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                              // The reply passed both checks under the same
                                                                              // SUCCESS condition, so the count and the bytes it
                                                                              // covers are present here.
                                                                              if (result == BoltDeviceActionResult.SUCCESS)
                                                                              {
                                                                                  byte[] response = (byte[]) (byte[]) map
                                                                                          .get(BoltActionType.RESPONSE_CONFIG_VALUE);

                                                                                  // extract groups info
                                                                                  byte   groupNum   = response[3];
                                                                                  // A count of zero or below leaves an empty array, so
                                                                                  // a successful call always hands back a non-null
                                                                                  // list.
                                                                                  byte[] groupInfos = new byte[0];
                                                                                  if (groupNum > 0)
                                                                                  {
                                                                                      groupInfos = new byte[groupNum];
                                                                                      for (int i = 0; i < groupNum; i++)
                                                                                      {
                                                                                          // Example: response {a, b, c, 2, 5, 9} yields
                                                                                          // groupInfos {5, 9}.
                                                                                          groupInfos[i] = response[4 + i];
                                                                                      }
                                                                                  }

                                                                                  // The map is created only on success; failures pass
                                                                                  // null.
                                                                                  callbackResult = new HashMap<BoltDeviceActionKeys, Object>();
                                                                                  callbackResult.put(BoltDeviceActionKeys.GET_GROUPS_LIST,
                                                                                                     groupInfos);
                                                                              }

                                                                              Log.i(mTag,
                                                                                    "completedAction() - send " +
                                                                                    "callback - action=" + action
                                                                                            .getClass().toString() +
                                                                                    " result=" + result);

                                                                              mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                 result,
                                                                                                                 callbackResult);
                                                                          }
                                                                      });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
    pass code
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean setPasscode(byte[] passcode, BoltDeviceActionCallback actionCallback)
    {
        // Sends a passcode through createPasscodeCommand. Success requires a reply of at least 4
        // bytes with ParseStatus.SUCCESS at index 3; any other status is logged as an invalid
        // passcode length.
        Log.i(mTag, "setPasscode()");

        // A null passcode fails here. Its length is not checked in this method; the reply's parse
        // status is what rejects a bad one.
        Assert.assertNotNull("Passcode must be not null.", passcode);

        // create command go
        BoltConfigAction action = BoltConfigAction.createPasscodeCommand(mGattHolder,
                                                                         mTimer,
                                                                         mCallbackThread.getHandler(),
                                                                         mCharacteristics,
                                                                         passcode,
                                                                         new ActionListener()
                                                                         {
                                                                             @Override
                                                                             public
                                                                             void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                     map)
                                                                             {
                                                                                 // Checks run only on a transport SUCCESS and may
                                                                                 // turn it into FAILED.
                                                                                 if (resultCode == BoltResultCode.SUCCESS)
                                                                                 {
                                                                                     // basic validate for parse && push
                                                                                     byte[] response = (byte[]) (byte[]) map
                                                                                             .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                     if ((response == null) || (response.length < 4))
                                                                                     {
                                                                                         Log.e(mTag,
                                                                                               "<setPasscode()> " +
                                                                                               "onCompleted() - invalid response.");
                                                                                         resultCode = BoltResultCode.FAILED;
                                                                                     }
                                                                                     // mask parse state
                                                                                     else if (response[3] != ParseStatus.SUCCESS.value)
                                                                                     {
                                                                                         // Example: a reply whose index 3 is not
                                                                                         // ParseStatus.SUCCESS.value is reported as FAILED
                                                                                         // even though the write itself went through.
                                                                                         Log.e(mTag,
                                                                                               "<setPasscode()> " +
                                                                                               "onCompleted() - invalid passcode length.");
                                                                                         resultCode = BoltResultCode.FAILED;
                                                                                     }
                                                                                 }

                                                                                 // single action has been stop and reset
                                                                                 if (action != mCurrentAction)
                                                                                 {
                                                                                     return;
                                                                                 }

                                                                                 // READY comes back on every outcome, so a rejected
                                                                                 // passcode does not block a retry.
                                                                                 mCurrentAction = null;
                                                                                 mState = BoltDeviceState.READY;

                                                                                 // send notify
                                                                                 if (mActionCallback == null)
                                                                                 {
                                                                                     Log.e(mTag,
                                                                                           "Can't send callback - mActionCallback=NULL");
                                                                                     return;
                                                                                 }

                                                                                 BoltDeviceActionResult result;

                                                                                 switch (resultCode)
                                                                                 {
                                                                                     case BLUETOOTH_OFF:
                                                                                         result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                         break;
                                                                                     case BLUETOOTH_GATT_ERROR:
                                                                                         result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                         break;
                                                                                     case SUCCESS:
                                                                                         result = BoltDeviceActionResult.SUCCESS;
                                                                                         break;
                                                                                     case TIME_OUT:
                                                                                         result = BoltDeviceActionResult.TIME_OUT;
                                                                                         break;
                                                                                     default:
                                                                                         result = BoltDeviceActionResult.FAILED;
                                                                                         break;
                                                                                 }

                                                                                 HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                                 Log.i(mTag,
                                                                                       "completedAction() - send " +
                                                                                       "callback - action=" + action
                                                                                               .getClass().toString() +
                                                                                       " result=" + result);

                                                                                 mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                    result,
                                                                                                                    callbackResult);
                                                                             }
                                                                         });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

    public synchronized
    boolean getPasscode(BoltDeviceActionCallback actionCallback)
    {
        // Reads the stored passcode through createVerifyCommand. The reply must be exactly 19
        // bytes; bytes 3 to 18, 16 in all, are returned under GET_PASSCODE_DATA without further
        // checks.
        Log.i(mTag, "getPasscode()");

        // create command action
        BoltConfigAction action = BoltConfigAction.createVerifyCommand(mGattHolder,
                                                                       mTimer,
                                                                       mCallbackThread.getHandler(),
                                                                       mCharacteristics,
                                                                       new ActionListener()
                                                                       {
                                                                           @Override
                                                                           public
                                                                           void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                   map)
                                                                           {
                                                                               if (resultCode == BoltResultCode.SUCCESS)
                                                                               {
                                                                                   // basic validate for parse && push
                                                                                   byte[] response = (byte[]) (byte[]) map
                                                                                           .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                   // Any length other than 19, shorter or longer, is
                                                                                   // treated as invalid and reported as FAILED.
                                                                                   if ((response == null) || (response.length != 19))
                                                                                   {
                                                                                       Log.e(mTag,
                                                                                             "<getPasscode()> onCompleted() - invalid response.");
                                                                                       resultCode = BoltResultCode.FAILED;
                                                                                   }
                                                                               }

                                                                               // single action has been stop and reset
                                                                               if (action != mCurrentAction)
                                                                               {
                                                                                   return;
                                                                               }

                                                                               // The device is READY again before the passcode
                                                                               // bytes reach the caller.
                                                                               mCurrentAction = null;
                                                                               mState = BoltDeviceState.READY;

                                                                               // send notify
                                                                               if (mActionCallback == null)
                                                                               {
                                                                                   Log.e(mTag,
                                                                                         "Can't send callback - mActionCallback=NULL");
                                                                                   return;
                                                                               }

                                                                               BoltDeviceActionResult result;

                                                                               switch (resultCode)
                                                                               {
                                                                                   case BLUETOOTH_OFF:
                                                                                       result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                       break;
                                                                                   case BLUETOOTH_GATT_ERROR:
                                                                                       result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                       break;
                                                                                   case SUCCESS:
                                                                                       result = BoltDeviceActionResult.SUCCESS;
                                                                                       break;
                                                                                   case TIME_OUT:
                                                                                       result = BoltDeviceActionResult.TIME_OUT;
                                                                                       break;
                                                                                   default:
                                                                                       result = BoltDeviceActionResult.FAILED;
                                                                                       break;
                                                                               }

                                                                               HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                               // The reply is fetched from the map again; the check
                                                                               // above guarantees 19 bytes whenever result is
                                                                               // SUCCESS.
                                                                               if (result == BoltDeviceActionResult.SUCCESS)
                                                                               {
                                                                                   // simple pass code extract, do not do any action && validation
                                                                                   byte[] response = (byte[]) (byte[]) map
                                                                                           .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                   callbackResult = new HashMap<BoltDeviceActionKeys, Object>();
                                                                                   // copyOfRange from 3 to the length drops the first
                                                                                   // three bytes; under the 19-byte rule above that
                                                                                   // leaves 16 bytes.
                                                                                   callbackResult.put(BoltDeviceActionKeys.GET_PASSCODE_DATA,
                                                                                                      Arrays.copyOfRange(response,
                                                                                                                         3,
                                                                                                                         response.length));
                                                                               }

                                                                               Log.i(mTag,
                                                                                     "completedAction() - send " +
                                                                                     "callback - action=" + action
                                                                                             .getClass().toString() +
                                                                                     " result=" + result);

                                                                               mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                                  result,
                                                                                                                  callbackResult);
                                                                           }
                                                                       });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

/*
   --------------------------------------------------------------------------------------------------
    proximity - disable, color, blink, light show
   --------------------------------------------------------------------------------------------------
 */

    public synchronized
    boolean disableProximity(BoltDeviceActionCallback actionCallback)
    {
        // Turns the proximity reaction off with the three-byte header shared by the proximity
        // setters and BoltProximityMode.NOTHING as the mode byte.
        Log.i(mTag, "disableProximity()");

        // The request is the bare header plus the mode byte, with no payload after it.
        byte[] command = new byte[4];

        command[0] = (byte) 0x02;
        command[1] = (byte) 0x01;
        command[2] = (byte) 0x01;
        // Index 3 holds the mode, the same position getProximity reads back to choose a decoder.
        command[3] = BoltProximityMode.NOTHING.getValue();

        // The shared sender validates the reply and restores READY.
        return sendProximityCommand(command, actionCallback);
    }

    public synchronized
    boolean setProximityColorRGB(RGB color, byte brightness, BoltDeviceActionCallback actionCallback)
    {
        // Sets the proximity reaction to a fixed color: header, RGB bytes and brightness packed
        // into an 8-byte buffer.
        Log.i(mTag, "setProximityColorRGB()");

        byte[]     header = {(byte) 0x02, (byte) 0x01, (byte) 0x01, BoltProximityMode.RGB.getValue()};
        // 8 bytes = 4 header + 3 color + 1 brightness, matching getProximity, which reads the
        // color from indexes 4 to 6 and the brightness from index 7.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(header);
        // RGB.toBytes() has to fit in 3 bytes here; a longer encoding would overflow the buffer
        // when the brightness is added.
        buffer.put(color.toBytes());
        // The brightness byte is written as given; unlike setLightShowBrightness, no clampPercent
        // is applied here.
        buffer.put(brightness);

        // array() returns all 8 bytes of the backing array.
        return sendProximityCommand(buffer.array(), actionCallback);
    }

    public synchronized
    boolean setProximityBlink(BLINK blink, BoltDeviceActionCallback actionCallback)
    {
        // Sets a blink pattern as the proximity reaction. The 10-byte buffer holds the 4-byte
        // header and 6 bytes of BLINK, the span getProximity decodes from indexes 4 to 9.
        Log.i(mTag, "setProximityBlink()");

        byte[]     header = {(byte) 0x02, (byte) 0x01, (byte) 0x01, BoltProximityMode.BLINK.getValue()};
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.put(header);
        // A BLINK encoding longer than 6 bytes would overflow the 10-byte buffer; a shorter one
        // leaves trailing zeros.
        buffer.put(blink.toBytes());

        return sendProximityCommand(buffer.array(), actionCallback);
    }

    public synchronized
    boolean setProximityLightShow(LIGHTSHOW lightshow, BoltDeviceActionCallback actionCallback)
    {
        // Sets a light show as the proximity reaction. 18 bytes = 4 header + 14 light-show bytes,
        // matching the range 4 to 17 that getProximity decodes.
        Log.i(mTag, "setProximityLightShow()");

        byte[] header = {(byte) 0x02,
                         (byte) 0x01,
                         (byte) 0x01,
                         BoltProximityMode.LIGHTSHOW.getValue()};

        // Unlike startLightShow's 20-byte frame with an ASCII prefix, this buffer is sized exactly
        // for header plus show.
        ByteBuffer buffer = ByteBuffer.allocate(18);
        buffer.put(header);
        buffer.put(lightshow.toBytes());

        return sendProximityCommand(buffer.array(), actionCallback);
    }

    public synchronized
    boolean getProximity(BoltDeviceActionCallback actionCallback)
    {
        // Reads back the proximity setting with a three-byte request whose last byte is 0x02,
        // where the setters use 0x01. The reply is decoded by its mode byte at index 3 into
        // GET_PROXIMITY_MODE, GET_PROXIMITY_VALUE and GET_PROXIMITY_BRIGHTNESS.
        Log.i(mTag, "getProximity()");

        byte[] message = new byte[3];

        message[0] = (byte) 0x02;
        message[1] = (byte) 0x01;
        // The request carries no mode byte; the mode comes back in the reply.
        message[2] = (byte) 0x02;

        // create command action
        BoltConfigAction action = BoltConfigAction.createRawCommand(mGattHolder,
                                                                    mTimer,
                                                                    mCallbackThread.getHandler(),
                                                                    mCharacteristics,
                                                                    message,
                                                                    new ActionListener()
                                                                    {
                                                                        // Unlike the setters, this listener decodes data
                                                                        // instead of treating the reply as a plain status.
                                                                        @Override
                                                                        public
                                                                        void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                map)
                                                                        {
                                                                            if (resultCode == BoltResultCode.SUCCESS)
                                                                            {
                                                                                // basic validate for parse && push
                                                                                byte[] response = (byte[]) (byte[]) map
                                                                                        .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                // The mode byte sits at index 3, so replies under 4
                                                                                // bytes, or null, fail.
                                                                                if ((response == null) || (response.length < 4))
                                                                                {
                                                                                    Log.e(mTag,
                                                                                          "getProximity() - invalid response data");
                                                                                    resultCode = BoltResultCode.FAILED;
                                                                                }
                                                                            }

                                                                            // single action has been stop and reset
                                                                            if (action != mCurrentAction)
                                                                            {
                                                                                return;
                                                                            }

                                                                            // READY is restored before decoding and the
                                                                            // callback, as in the other listeners.
                                                                            mCurrentAction = null;
                                                                            mState = BoltDeviceState.READY;

                                                                            // send notify
                                                                            if (mActionCallback == null)
                                                                            {
                                                                                Log.e(mTag,
                                                                                      "Can't send callback - mActionCallback=NULL");
                                                                                return;
                                                                            }

                                                                            BoltDeviceActionResult result;

                                                                            switch (resultCode)
                                                                            {
                                                                                case BLUETOOTH_OFF:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                    break;
                                                                                case BLUETOOTH_GATT_ERROR:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                    break;
                                                                                case SUCCESS:
                                                                                    result = BoltDeviceActionResult.SUCCESS;
                                                                                    break;
                                                                                case TIME_OUT:
                                                                                    result = BoltDeviceActionResult.TIME_OUT;
                                                                                    break;
                                                                                default:
                                                                                    result = BoltDeviceActionResult.FAILED;
                                                                                    break;
                                                                            }

                                                                            HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                            if (result == BoltDeviceActionResult.SUCCESS)
                                                                            {
                                                                                // proximity setting reported by the device
                                                                                byte[] response = (byte[]) (byte[]) map
                                                                                        .get(BoltActionType.RESPONSE_CONFIG_VALUE);

                                                                                // extract parameter
                                                                                BoltProximityMode mode  = BoltProximityMode.NOTHING;
                                                                                // The defaults describe a reply whose mode byte
                                                                                // matches none of the three decoders: NOTHING, a
                                                                                // null value and brightness 0. A disabled proximity
                                                                                // is reported the same way.
                                                                                Object            value = null;
                                                                                // Brightness is filled only for RGB; BLINK and
                                                                                // LIGHTSHOW replies report 0.
                                                                                byte              brightness = 0;

                                                                                // parse by mode
                                                                                if (response[3] == BoltProximityMode.RGB
                                                                                        .getValue())
                                                                                {
                                                                                    // Example: a reply with RGB's mode value at index 3
                                                                                    // decodes indexes 4, 5 and 6 as the color and index
                                                                                    // 7 as the brightness.
                                                                                    value = RGB.convertFromBytes(Arrays
                                                                                                                         .copyOfRange(
                                                                                                                                 response,
                                                                                                                                 4,
                                                                                                                                 7));
                                                                                    brightness = response[7];
                                                                                    mode = BoltProximityMode.RGB;
                                                                                }
                                                                                else if (response[3] == BoltProximityMode.BLINK
                                                                                        .getValue())
                                                                                {
                                                                                    // BLINK decodes six bytes, indexes 4 to 9, the same
                                                                                    // span setProximityBlink writes.
                                                                                    value = BLINK.convertFromBytes(Arrays
                                                                                                                           .copyOfRange(
                                                                                                                                   response,
                                                                                                                                   4,
                                                                                                                                   10));
                                                                                    mode = BoltProximityMode.BLINK;
                                                                                }
                                                                                else if (response[3] == BoltProximityMode.LIGHTSHOW
                                                                                        .getValue())
                                                                                {
                                                                                    // LIGHTSHOW decodes fourteen bytes, indexes 4 to 17.
                                                                                    // Arrays.copyOfRange pads with zeros when the reply
                                                                                    // ends before index 18.
                                                                                    value = LIGHTSHOW.convertFromBytes(Arrays
                                                                                                                               .copyOfRange(
                                                                                                                                       response,
                                                                                                                                       4,
                                                                                                                                       18));
                                                                                    mode = BoltProximityMode.LIGHTSHOW;
                                                                                }

                                                                                // All three keys are present on success, even when
                                                                                // the value is null and the brightness is 0.
                                                                                callbackResult = new HashMap<BoltDeviceActionKeys, Object>();
                                                                                callbackResult.put(BoltDeviceActionKeys.GET_PROXIMITY_MODE,
                                                                                                   mode);
                                                                                callbackResult.put(BoltDeviceActionKeys.GET_PROXIMITY_VALUE,
                                                                                                   value);
                                                                                // The byte is autoboxed to a Byte in the map.
                                                                                callbackResult.put(BoltDeviceActionKeys.GET_PROXIMITY_BRIGHTNESS,
                                                                                                   brightness);
                                                                            }

                                                                            Log.i(mTag,
                                                                                  "completedAction() - send " +
                                                                                  "callback - action=" + action
                                                                                          .getClass().toString() +
                                                                                  " result=" + result);

                                                                            mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                               result,
                                                                                                               callbackResult);
                                                                        }
                                                                    });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }

    /**
     * Shared by the proximity setters: sends the raw bytes with createRawCommand and treats the
     * reply as a plain status. Success needs exactly 4 bytes with 0 at index 3; any other reply
     * becomes FAILED, and no data is returned.
     */
    private
    boolean sendProximityCommand(byte[] command, BoltDeviceActionCallback actionCallback)
    {
        // create command action
        BoltConfigAction action = BoltConfigAction.createRawCommand(mGattHolder,
                                                                    mTimer,
                                                                    mCallbackThread.getHandler(),
                                                                    mCharacteristics,
                                                                    command,
                                                                    new ActionListener()
                                                                    {
                                                                        @Override
                                                                        public
                                                                        void onActionCompletion(GattAction action, BoltResultCode resultCode, HashMap<BoltActionType, Object>
                                                                                map)
                                                                        {
                                                                            // The reply is checked only when the transport
                                                                            // reported SUCCESS.
                                                                            if (resultCode == BoltResultCode.SUCCESS)
                                                                            {
                                                                                // basic validate for parse && push
                                                                                byte[] response = (byte[]) (byte[]) map
                                                                                        .get(BoltActionType.RESPONSE_CONFIG_VALUE);
                                                                                // The exact-length rule means a reply with extra
                                                                                // bytes fails even when index 3 is 0.
                                                                                if ((response == null) || (response.length != 4))
                                                                                {
                                                                                    Log.e(mTag,
                                                                                          "setProximity() - invalid response data");
                                                                                    resultCode = BoltResultCode.FAILED;
                                                                                }
                                                                                else if (response[3] != 0)
                                                                                {
                                                                                    // Example: a 4-byte reply whose last byte is 1 is
                                                                                    // logged as a failed set and reported FAILED.
                                                                                    Log.e(mTag,
                                                                                          "setProximity() - set proximity failed");
                                                                                    resultCode = BoltResultCode.FAILED;
                                                                                }
                                                                            }

                                                                            // single action has been stop and reset
                                                                            if (action != mCurrentAction)
                                                                            {
                                                                                return;
                                                                            }

                                                                            // READY comes back for success and failure alike, as
                                                                            // in the other command listeners.
                                                                            mCurrentAction = null;
                                                                            mState = BoltDeviceState.READY;

                                                                            // send notify
                                                                            if (mActionCallback == null)
                                                                            {
                                                                                Log.e(mTag,
                                                                                      "Can't send callback - mActionCallback=NULL");
                                                                                return;
                                                                            }

                                                                            BoltDeviceActionResult result;

                                                                            switch (resultCode)
                                                                            {
                                                                                case BLUETOOTH_OFF:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_OFF;
                                                                                    break;
                                                                                case BLUETOOTH_GATT_ERROR:
                                                                                    result = BoltDeviceActionResult.BLUETOOTH_GATT_ERROR;
                                                                                    break;
                                                                                case SUCCESS:
                                                                                    result = BoltDeviceActionResult.SUCCESS;
                                                                                    break;
                                                                                case TIME_OUT:
                                                                                    result = BoltDeviceActionResult.TIME_OUT;
                                                                                    break;
                                                                                default:
                                                                                    result = BoltDeviceActionResult.FAILED;
                                                                                    break;
                                                                            }

                                                                            // The setters return no data, so the map stays null.
                                                                            HashMap<BoltDeviceActionKeys, Object> callbackResult = null;

                                                                            Log.i(mTag,
                                                                                  "completedAction() - send " +
                                                                                  "callback - action=" + action
                                                                                          .getClass().toString() +
                                                                                  " result=" + result);

                                                                            mActionCallback.onActionCompletion(BoltDevice.this,
                                                                                                               result,
                                                                                                               callbackResult);
                                                                        }
                                                                    });

        // start action, ready || fatal error
        return startAction(action, actionCallback);
    }
}
