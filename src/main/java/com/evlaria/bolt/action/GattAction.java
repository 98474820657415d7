/*
 * Provides the base for single GATT operations that run on a Handler under an optional timeout and
 * report at most one result per start to an ActionListener. start() marks the action executing,
 * schedules a TimeoutTask on the shared Timer, and posts onExecute to the handler. Subclasses
 * issue their GATT calls in onExecute and answer from the callback overrides by calling
 * notifyResult2. notifyResult2 calls stop() first, which cancels the timeout and any sub-action
 * and returns true only when it stops a running action. As a result, whichever of a result, a
 * timeout or a disconnect comes first ends the run, and later ones are dropped. A stopped action
 * can be started again.
 */
package com.evlaria.bolt.action;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.EventRegistry;
import com.evlaria.bolt.utilities.GattHolder;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * An GattAction class that provides methods for communicate with Bolt via Gatt object
 * when operation executed, it wait time out message in a period was defined by delegate.
 * All subclass of it must be override all unimplemented method depend on purpose.
 **/

public class GattAction extends BluetoothGattCallback
{

    
    public GattHolder gattProvider;

    protected ActionListener callback;

    protected long startTime;
    protected long stopTime;
    /**
     * True from start() until the first stop(); stop(), and through it notifyResult2 and
     * disconnect, read this flag so that only one completion gets through.
     */
    public boolean executing;

    /**
     * Milliseconds before onTimeout runs; zero or a negative value disables the timeout.
     */
    public int timeout;
    public Timer timer;
    public TimerTask timeoutTask;
    public Handler handler;
    /**
     * Stopped and cleared together with this action in stop().
     */
    public GattAction subAction;

    public final class TimeoutTask extends TimerTask {
        @Override
        public final void run()
        {
            // Timer tasks run on the Timer's own thread; posting moves onTimeout onto the
            // handler's thread, where onExecute also runs.
            postDelayed(new Runnable() { @Override public final void run() { onTimeout(); } }, 0);
        }
    }

    public GattAction(GattHolder gattProvider, Timer timer, int timeout, Handler handler, ActionListener callback)
    {
        junit.framework.Assert.assertNotNull("BluetoothGatt must be not null.", gattProvider);
        junit.framework.Assert.assertNotNull("Timer must be not null.", timer);
        junit.framework.Assert.assertNotNull("Handler must be not null.", handler);
        junit.framework.Assert.assertNotNull("Callback must be not null.", callback);

        this.timer = timer;
        this.timeout = timeout;
        
        this.callback = callback;
        this.handler = handler;
        
        this.gattProvider = gattProvider;
    }

    public void onExecute() {}
    protected void onCancel() {}

    public void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {}
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {}
    
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A disconnected state or any non-zero status ends the running action through
        // disconnect().
        if (newState == BluetoothGatt.STATE_DISCONNECTED || status != 0) {
            disconnect();
        }
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {}
    
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}

    protected HashMap<BoltActionType, Object> getResultData() {
        return new HashMap<BoltActionType, Object>();
    }

    public final boolean stop()
    {
        boolean result = false;

        // The task is cancelled and dropped so that the next start() creates a fresh one, because
        // java.util.Timer rejects a TimerTask that was already scheduled or cancelled.
        if (timeoutTask != null)
        {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        
        if (subAction != null)
        {
            subAction.stop();
            subAction = null;
        }
        
        // onCancel runs on every stop, even when the action was not executing.
        onCancel();

        // Only the call that finds the action running returns true; repeated stops return false,
        // which notifyResult2 and disconnect rely on.
        if (executing)
        {
            stopTime = new Date().getTime();
            executing = false;
            result = true;
        }
        return result;
    }

    public final boolean start()
    {
        boolean result = false;
        
        // Without a looper nothing posted would ever run, so the action is not started at all.
        if (handler == null || handler.getLooper() == null)
        {
            Log.e(getClass().getSimpleName(), "execute() - handler or looper is null");
        }
        else if (executing)
        {
            Log.e(getClass().getSimpleName(), "execute() - action is already executing.");
        }
        else
        {
            executing = true;
            startTime = new Date().getTime();
            
            // For example, a timeout of 10000 schedules onTimeout 10 s after start, and a result
            // that arrives earlier cancels it through stop().
            if (timeout > 0)
            {
                if (timeoutTask == null) { timeoutTask = new TimeoutTask(); }
                timer.schedule(timeoutTask, timeout);
            }
            
            // onExecute is posted rather than called directly, so it runs on the handler's thread
            // after start() has returned true.
            handler.post(new Runnable() { @Override public final void run() { GattAction.this.getClass().getSimpleName(); onExecute(); } });
            
            result = true;
        }
        
        return result;
    }
    
    protected void onTimeout()
    {
        // Ends through notifyResult2, so a timeout that fires after a result has already been
        // delivered is dropped.
        notifyResult2(BoltResultCode.TIME_OUT);
    }
    
    public final boolean refreshGatt()
    {
        getClass().getSimpleName();
        boolean result = false;
        try
        {
            // refresh is not part of the public BluetoothGatt API, so it is looked up by
            // reflection; any exception, including one from a null GATT, yields false.
            Method refresh = gattProvider.getGatt().getClass().getMethod("refresh");
            result = (refresh == null) ? false : ((Boolean)refresh.invoke(gattProvider.getGatt())).booleanValue();
        }
        catch (Exception e)
    	{
    	}
        
        return result;
    }
    
    public final void disconnect() {
        // The lost link is reported only when this call actually stopped a running action, so
        // repeated disconnect events notify the device once.
        if (stop()) {
            try {
                EventRegistry.notifyEvent(gattProvider.getGatt().getDevice().getAddress(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
    }
    
    public final void notifyResult2(BoltResultCode result)
    {
        // stop() runs before the callback, so the timeout is already cancelled when the listener
        // is called, and getResultData is read from the stopped action.
        if (stop())
        {
            getClass().getSimpleName();
            new StringBuilder("notifyResult() - invoke callback - result=").append(result);
            callback.onActionCompletion(this, result, getResultData());
        }
    }
    
    /**
     * Protected alias for subclasses; it behaves exactly like notifyResult2.
     */
    protected final void notifyResult(BoltResultCode result) { notifyResult2(result); }

    public final boolean postDelayed(Runnable task, long delay)
    {
        boolean result = false;
        
        // Returns false without posting when there is no handler or looper.
        if (handler != null && handler.getLooper() != null)
        {
            handler.postDelayed(task, delay);
            result = true;
        }
        
        return result;
    }
    
}
