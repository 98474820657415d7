/*
 * Reads the device's connection interval from one characteristic and reports it in milliseconds as
 * the action's result data. onExecute sets the retry budget and the 40 ms default.
 * retryReadConnectionInterval then issues the read and arms a 10 s timer, and
 * onCharacteristicRead2 converts the reply. Running out of retries or hitting the timeout still
 * reports SUCCESS, so the caller then receives the 40 ms default.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;

public class ConnectionIntervalAction extends CharacteristicWriteAction {

  private static final String tag = ConnectionIntervalAction.class.getSimpleName();
  private int retryCount;
  private int retryDelay;
  private float connectionInterval;
  public ConnectionIntervalAction(GattHolder gattHolder,
      Timer timer, Handler handler,
      HashMap<String, BluetoothGattCharacteristic> characteristicMap,
      ActionListener serviceListener) {
    super(gattHolder, timer, 0, handler, characteristicMap, serviceListener);
  }

  @Override public final void onExecute() {
    super.onExecute();
    // Decremented before each attempt, so 5 allows five read attempts 2 s apart; the sixth call
    // finds -1 and finishes with the default value.
    retryCount = 5;
    retryDelay = 2000;
    connectionInterval = 40.0f;
    retryReadConnectionInterval();
  }

  private void retryReadConnectionInterval() {
    new StringBuilder("getConnectionInterval() - mNumRetry = ").append(retryCount);
    retryCount--;
    if (retryCount < 0) {
      notifyResult2(BoltResultCode.SUCCESS);
    } else {
      setNotifyCharacteristic(characteristicMap.get("0000ccc1-0000-1000-8000-00805f9b34fb"));
      if (notifyCharacteristic == null) {
        notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
        return;
      }
      if (gattProvider.getGatt() == null) {
        notifyResult2(BoltResultCode.BLUETOOTH_GATT_IS_NULL);
        return;
      }
      // A false return means the read was not started, so another attempt is posted after
      // retryDelay instead of arming the timeout.
      if (gattProvider.getGatt().readCharacteristic(notifyCharacteristic)) {
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 10000L);
      } else {
        postDelayed(new Runnable() {
          @Override public void run() {
            retryReadConnectionInterval();
          }
        }, retryDelay);
      }
    }
  }

  @Override protected final void onTimeout() {
    notifyResult2(BoltResultCode.SUCCESS);
  }

  @Override protected final HashMap<BoltActionType, Object> getResultData() {
    HashMap<BoltActionType, Object> resultMap = new HashMap<>();
    resultMap.put(BoltActionType.GET_CONNECTION_INTERVAL_VALUE, connectionInterval);
    return resultMap;
  }

  @Override public final void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    // Identity comparison, so reads of any other characteristic forwarded to this action are
    // ignored.
    if (characteristic == notifyCharacteristic) {
      new StringBuilder("convertToConnectionInterval() - value=").append(ByteUtils.toDisplayString(value));
      // little-endian unsigned value in units of 1.25 ms
      if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length >= 2) {
        // << binds tighter than &, so the high byte is shifted before masking; bytes 0x20, 0x00
        // give 32, and 32 times 1.25 is 40 ms.
        int temp = (255 & value[0]) + (65280 & value[1] << 8);
        connectionInterval = temp * 1.25F;
      }
      // Reported even for a failed status or a short value, in which case the previous value,
      // normally the 40 ms default, is returned.
      notifyResult2(BoltResultCode.SUCCESS);
    }
  }
}
