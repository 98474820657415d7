/*
 * Streams a firmware image to the device as 18-byte packets written without response, while the
 * device notifies on the same characteristic the package index it has reached.
 * SendBinaryPackagesRunnable writes one packet every packageInterval. Every 500 ms,
 * CheckSpeedRunnable adjusts that interval through AdaptiveRate and rewinds the send cursor to the
 * reported index. onCharacteristicChanged updates progress and detects the last index. A
 * disconnect after the last index counts as success, a disconnect before it calls disconnect(),
 * and ten checks in a row without progress report BLUETOOTH_GATT_ERROR.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.ProgressListener;
import com.evlaria.bolt.utilities.AdaptiveRate;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * Action to send the binary packages
 */
public class SendBinaryPackagesAction extends CharacteristicWriteAction {

  private static final String tag = SendBinaryPackagesAction.class.getSimpleName();

  /**
   * Connection interval in millisecond
   */
  private float connectionInterval;

  /**
   * Interval between sending 2 packages
   */
  private float packageInterval;

  /**
   * Data package index
   */
  private volatile int receivedPackageIndex;
  /**
   * Send cursor; it runs ahead of receivedPackageIndex and is pulled back to it on every speed
   * check and near the end of the image.
   */
  private int nextPackageIndex;
  /**
   * receivedPackageIndex as it stood at the previous speed check.
   */
  private int lastCheckedCount;

  /**
   * Firmware data
   */
  private int packageTotal;
  private byte[] binaryData;

  private float progressStep;
  private byte progressCount;
  private ProgressListener progressListener;

  /**
   * Flag indicate that all package are sent
   */
  private boolean allPackagesSent;

  /**
   * Runnable object to send packages
   */
  private SendBinaryPackagesRunnable sendRunnable;

  /**
   * Speed checks left without progress before giving up; reset to 10 whenever the reported index
   * moves.
   */
  private int retryCount;


  public SendBinaryPackagesAction(final GattHolder gattHolder,
      final Timer timer, final Handler handler,
      final HashMap<String, BluetoothGattCharacteristic> characteristicMap,
      final byte[] binaryData,
      final int startIndex,
      final float connectionInterval,
      final ProgressListener progressListener,
      final ActionListener serviceListener) {
    super(gattHolder, timer, 0, handler, characteristicMap, serviceListener);
    Assert.assertNotNull("Data must be not null.", binaryData);
    Assert.assertNotNull("OAD Action Callback must be not null.", progressListener);
    this.binaryData = binaryData;
    // Integer division drops a trailing partial block; 1000 bytes give 62 packages, and the last 8
    // bytes are not sent.
    this.packageTotal = binaryData.length / 16;
    // Packages per progress percent; 6400 bytes give 400 packages and a step of 4.0.
    this.progressStep = packageTotal / 100f;
    this.progressCount = 0;
    this.receivedPackageIndex = startIndex;
    this.nextPackageIndex = this.receivedPackageIndex;
    this.connectionInterval = connectionInterval;
    this.progressListener = progressListener;
  }

  private void sendNextPackage() {
    if (!executing) {
      return;
    }
    // Near the end the cursor jumps back to the last reported index; with 100 packages, reaching
    // index 98 restarts sending from the reported position.
    if (nextPackageIndex >= packageTotal - 2) {
      nextPackageIndex = receivedPackageIndex;
    }
    // 2-byte little-endian package index followed by a 16-byte block
    byte[] data = new byte[16 + 2];
    int packageIndex = nextPackageIndex;
    System.arraycopy(binaryData, packageIndex * 16, data, 2,
        16);
    // Index 300 is written as 0x2C and then 0x01.
    data[0] = (byte) (0xFF & packageIndex);
    data[1] = (byte) (0xFF & (packageIndex >> 8));
    writeCharacteristic("f000ffc2-0451-4000-b000-000000000000", data,
        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    nextPackageIndex++;
  }

  @Override public final void onExecute() {
    // The write characteristic also serves as the notify characteristic, so index reports arrive
    // on it.
    this.setNotifyCharacteristic(characteristicMap.get("f000ffc2-0451-4000-b000-000000000000"));
    if (notifyCharacteristic == null) {
      notifyResult2(BoltResultCode.CAN_NOT_FIND_CHARACTERISTIC);
      return;
    }
    retryCount = 10;
    AdaptiveRate.reset(connectionInterval);
    packageInterval = AdaptiveRate.getRate();
    lastCheckedCount = 0;
    allPackagesSent = false;
    sendRunnable = new SendBinaryPackagesRunnable();
    // The first packet goes out after one package interval and the first speed check after 500 ms.
    postDelayed(sendRunnable, (long) packageInterval);
    postDelayed(new CheckSpeedRunnable(), 500);
    new StringBuilder("internalExecute() - startSendBinaryPackages")
        .append(" mPackageInterval=")
        .append(packageInterval)
        .append(" connectionInterval=")
        .append(connectionInterval);
  }

  @Override
  public void onConnectionStateChange(
      final BluetoothGatt gatt,
      final int status,
      final int newState) {
    // Only disconnects are handled; after the final index has been reported, a disconnect is the
    // expected end and counts as success.
    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
      if (!allPackagesSent) {
        disconnect();
      } else {
        notifyResult2(BoltResultCode.SUCCESS);
      }
    }
  }

  @Override
  public final void onCharacteristicChanged(
      final BluetoothGatt gatt,
      final BluetoothGattCharacteristic characteristic,
      final byte[] data) {
    if (characteristic == notifyCharacteristic) {
      receivedPackageIndex = ByteUtils.readUnsignedShortLE(data);
      // At most one progress step per notification; with a step of 4.0 the first report goes out
      // once the index passes 4.
      if (receivedPackageIndex > (progressCount + 1) * progressStep) {
        progressCount++;
        progressListener.onProgress(SendBinaryPackagesAction.this, progressCount);
      }
      // The last index stops the speed check, replaces any timeout with a 30 s one and sends one
      // more packet.
      if (receivedPackageIndex == packageTotal - 1) {
        allPackagesSent = true;
        if (timeoutTask != null) {
          timeoutTask.cancel();
          timeoutTask = null;
        }
        timeoutTask = new TimeoutTask();
        timer.schedule(timeoutTask, 30000L);
        sendNextPackage();
      }
    }
  }

  private final class CheckSpeedRunnable implements Runnable {

    public void run() {
      // Stops rescheduling once the action ends or the last index has arrived.
      if (!executing || allPackagesSent) {
        return;
      }
      if (lastCheckedCount == receivedPackageIndex) {
        retryCount--;
      } else {
        retryCount = 10;
      }
      // Ten checks in a row, about 5 s, without a new reported index fail the transfer.
      if (retryCount <= 0) {
        notifyResult2(BoltResultCode.BLUETOOTH_GATT_ERROR);
        return;
      }
      // Compares packets sent against packets acknowledged since the last check; last 100, next
      // 150 and received 140 give 51 and 41, and 41 is at least 40.8, so the rate increases.
      int totalPackageSent = nextPackageIndex - lastCheckedCount + 1;
      int realPackageSent = receivedPackageIndex - lastCheckedCount + 1;
      if (realPackageSent >= totalPackageSent * 0.8) {
        packageInterval = AdaptiveRate.increase();
      } else {
        packageInterval = AdaptiveRate.decrease();
      }
      lastCheckedCount = receivedPackageIndex;
      // Rewinding the cursor makes unacknowledged packets go out again, starting from the reported
      // index.
      nextPackageIndex = receivedPackageIndex;
      new StringBuilder("<CheckSpeedRunnable> run() - packageInterval=").append(packageInterval)
          .append(" realPackageSent=").append(realPackageSent)
          .append(" totalPackageSent=").append(totalPackageSent);
      postDelayed(this, 500);
    }
  }

  private final class SendBinaryPackagesRunnable implements Runnable {

    @Override
    public void run() {
      if (executing) {
        sendNextPackage();
        // Rescheduled on each tick, so an interval changed by the speed check applies to the next
        // packet; the cast drops fractional milliseconds.
        boolean success = postDelayed(sendRunnable, (long) packageInterval);
        if (!success) {
          Log.e(tag, "SendBinaryPackagesRunnable - run() - can't post runnable");
          notifyResult2(BoltResultCode.FAILED);
        }
      }
    }
  }

  private final class TimeoutTask extends TimerTask {
    @Override
    public final void run() {
      // runs on the timer thread, so hand the result over to the handler
      postDelayed(new Runnable() {
        @Override
        public final void run() {
          notifyResult2(BoltResultCode.TIME_OUT);
        }
      }, 0);
    }
  }
}
