/*
 * Runs a firmware update as a chain of sub-actions, each started from the completion listener of
 * the one before it. onExecute checks the image length and a mode bit. selectOadMode then picks a
 * path from the device's current firmware mode and the requested image: switch image, reconnect
 * and prepare before choosing again; send a config command; or go straight to
 * readConnectionInterval. That method reads and updates the connection interval, sends the
 * sync-time command with the image, and streams the image with a block sender chosen by firmware
 * mode. The subAction field holds the step in progress and receives the forwarded GATT callbacks,
 * and a failed step ends the whole action with a step-specific result code.
 */
package com.evlaria.bolt.action.oad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.evlaria.bolt.action.BoltConfigAction;
import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.action.basic.ConnectAction;
import com.evlaria.bolt.action.basic.PrepareAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.enums.OadMode;
import com.evlaria.bolt.enums.external.BoltOADMode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.listener.ProgressListener;
import com.evlaria.bolt.utilities.ByteUtils;
import com.evlaria.bolt.utilities.GattHolder;

import java.util.HashMap;
import java.util.Timer;

import junit.framework.Assert;

public class OadAction extends GattAction {

  private static final String tag = OadAction.class.getSimpleName();

  /**
   * Passed only to the createLsoadCommand config command in selectOadMode.
   */
  private boolean writeWithResponse;
  /**
   * Holds the value read from the device, then the value returned by the update step; the block
   * sender receives the latter.
   */
  float connectionInterval;
  /**
   * Replaced by the map PrepareAction returns after the image switch and reconnect, so later steps
   * use the characteristics discovered on the new connection.
   */
  HashMap<String, BluetoothGattCharacteristic> characteristics;
  /**
   * onExecute requires more than 12 bytes and reads byte 4; the sync-time command and the block
   * sender both receive the whole array.
   */
  byte[] firmwareImage;
  ProgressListener oadListener;
  BluetoothDevice device;
  BluetoothGattCallback gattCallback;
  /**
   * Decides both the path in selectOadMode and which block sender is used; PrepareAction's result
   * overwrites it after a reconnect.
   */
  OadMode firmwareMode;
  private BoltOADMode oadMode;
  /**
   * Start index for the block sender, read as an unsigned little-endian short from the sync-time
   * command's response.
   */
  int notifyHeader;

  /**
   * OAD Action public constructor
   */
  public OadAction(final GattHolder gattHolder,
      final Timer timer,
      final Handler handler,
      final BluetoothGattCallback gattCallback,
      final BluetoothDevice device,
      final HashMap<String, BluetoothGattCharacteristic> characteristics,
      final byte[] firmwareData,
      final OadMode firmwareMode,
      final BoltOADMode oadMode,
      final boolean writeWithResponse,
      final ProgressListener oadListener,
      final ActionListener serviceListener) {
    super(gattHolder, timer, 0, handler, serviceListener);
    // junit Assert throws AssertionFailedError on null, so a missing listener, callback, device or
    // map fails at construction rather than partway through the update.
    Assert.assertNotNull("OAD callback must be not null.", oadListener);
    Assert.assertNotNull("Bluetooth gatt callback must be not null.", gattCallback);
    Assert.assertNotNull("Bluetooth device must be not null.", device);
    Assert.assertNotNull("Characteristic must be not null.", characteristics);
    this.gattCallback = gattCallback;
    this.oadListener = oadListener;
    this.device = device;
    this.firmwareImage = firmwareData;
    this.firmwareMode = firmwareMode;
    this.oadMode = oadMode;
    this.writeWithResponse = writeWithResponse;
    this.characteristics = characteristics;
  }

  @Override
  public final void onExecute() {
    // check firmware size
    if (this.firmwareImage.length <= 12) {
      // An image of 12 bytes or fewer is rejected before byte 4 is read.
      notifyResult2(BoltResultCode.OAD_WRONG_FORMAT);
      return;
    }
    // check firmware and oad mode
    if ((firmwareImage[4] & 0x01) != oadMode.getValue()) {
      // The lowest bit of image byte 4 must equal the requested mode's value; with byte 4 = 0x03
      // the bit is 1, so only a mode whose getValue() is 1 passes.
      notifyResult2(BoltResultCode.OAD_MISMATCH);
      return;
    }
    selectOadMode();
  }
  /**
   * Called again after a reconnect with the mode PrepareAction reports, so the branch can change;
   * if the device still reports a normal mode while ImageB is requested, the switch, reconnect and
   * prepare cycle repeats.
   */
  final void selectOadMode() {
    if ((firmwareMode == OadMode.NORMAL_MODE_NEW || firmwareMode == OadMode.NORMAL_MODE_OLD)
        && oadMode == BoltOADMode.ImageB) {
      // Each sub-action is stored in subAction before start(), so callbacks that arrive during the
      // step are routed to it.
      subAction = new SwitchImageAction(gattProvider,
          timer, handler, characteristics, new ActionListener() {
        @Override
        public void onActionCompletion(final GattAction action, final BoltResultCode result,
            final HashMap<BoltActionType, Object> resultMap) {
          if (result != BoltResultCode.SUCCESS) {
            notifyResult2(BoltResultCode.OAD_CAN_NOT_UP_EFFECT);
            return;
          }
          // The reconnect reuses the device and gatt callback given to the constructor.
          subAction = new ConnectAction(gattProvider, timer, handler, device,
              gattCallback, new ActionListener() {
            @Override
            public void onActionCompletion(GattAction action, BoltResultCode result,
                HashMap<BoltActionType, Object> errorResult) {
              if (result != BoltResultCode.SUCCESS) {
                notifyResult2(BoltResultCode.OAD_CAN_NOT_RECONNECT);
                return;
              }
              // PrepareAction gets a 60 s timeout and returns the newly discovered characteristics
              // and the firmware mode.
              subAction = new PrepareAction(gattProvider, timer, 60000, handler,
                  new ActionListener() {
                    @Override
                    public void onActionCompletion(GattAction action, BoltResultCode result,
                        HashMap<BoltActionType, Object> resultMap) {
                      if (result != BoltResultCode.SUCCESS) {
                        notifyResult2(BoltResultCode.OAD_CAN_NOT_PREPARE);
                        return;
                      }
                      characteristics = (HashMap<String, BluetoothGattCharacteristic>) resultMap
                          .get(BoltActionType.PREPARE_CHARACTERISTICS);
                      firmwareMode = (OadMode) resultMap.get(BoltActionType.PREPARE_MODE);
                      selectOadMode();
                    }
                  });
              subAction.start();
            }
          });
          subAction.start();
        }
      });
      subAction.start();
    } else if (firmwareMode == OadMode.OAD_MODE_NEW && oadMode == BoltOADMode.ImageB) {
      // The config command must complete and also return a success response before the interval is
      // read.
      subAction = BoltConfigAction.createLsoadCommand(gattProvider,
          timer, handler, characteristics, writeWithResponse, new ActionListener() {
            @Override
            public void onActionCompletion(GattAction action, BoltResultCode result,
                HashMap<BoltActionType, Object> resultMap) {
              if (result != BoltResultCode.SUCCESS) {
                notifyResult2(BoltResultCode.OAD_CAN_NOT_SET_LIGHT_SHOW_MODE);
                return;
              }
              byte[] config = (byte[]) resultMap.get(BoltActionType.RESPONSE_CONFIG_VALUE);
              if (!BoltConfigAction.isSuccessResponse(config)) {
                notifyResult2(BoltResultCode.OAD_CAN_NOT_SET_LIGHT_SHOW_MODE);
                return;
              }
              readConnectionInterval();
            }
          });
      subAction.start();
    } else if (firmwareMode == OadMode.OAD_MODE_OLD && oadMode == BoltOADMode.ImageB
        || firmwareMode == OadMode.NORMAL_MODE_NEW && oadMode == BoltOADMode.ImageA) {
      // && binds tighter than ||, so this matches OAD_MODE_OLD with ImageB or NORMAL_MODE_NEW with
      // ImageA; both skip the config command.
      readConnectionInterval();
    } else {
      // Every other pairing falls through here, including a null firmware mode and every ImageA
      // case except NORMAL_MODE_NEW.
      notifyResult2(BoltResultCode.OAD_NOT_SUPPORTED);
    }
  }

  /**
   * Steps run strictly in order: read interval, update interval, sync-time command, block
   * transfer. Each listener builds and starts the next step, and the first failure stops the
   * chain.
   */
  final void readConnectionInterval() {
    subAction = new ConnectionIntervalAction(gattProvider, timer, handler,
        characteristics, new ActionListener() {
      @Override
      public void onActionCompletion(GattAction action, BoltResultCode result,
          HashMap<BoltActionType, Object> resultMap) {
        if (result != BoltResultCode.SUCCESS) {
          notifyResult2(BoltResultCode.OAD_CAN_NOT_GET_CONNECTION_INTERVAL);
          return;
        }
        // Unboxes the Float that ConnectionIntervalAction stored, which is the 40 ms default if
        // that read gave up.
        connectionInterval = (float) resultMap
            .get(BoltActionType.GET_CONNECTION_INTERVAL_VALUE);
        subAction = new UpdateConnectionIntervalAction(gattProvider, timer, handler,
            characteristics, connectionInterval, new ActionListener() {
          @Override
          public void onActionCompletion(GattAction action, BoltResultCode result,
              HashMap<BoltActionType, Object> resultMap) {
            if (result != BoltResultCode.SUCCESS) {
              notifyResult2(BoltResultCode.OAD_CAN_NOT_UPDATE_CONNECTION_INTERVAL);
              return;
            }
            connectionInterval = (float) resultMap
                .get(BoltActionType.UPDATE_CONNECTION_INTERVAL_VALUE);
            // Sends the image to the sync-time config command; its response supplies the block
            // index to start from.
            subAction = BoltConfigAction.createSyncTimeCommand(gattProvider,
                timer, handler, characteristics, firmwareImage, new ActionListener() {
                  @Override
                  public void onActionCompletion(GattAction action, BoltResultCode result,
                      HashMap<BoltActionType, Object> resultMap) {
                    if (result != BoltResultCode.SUCCESS) {
                      notifyResult2(BoltResultCode.OAD_CAN_NOT_SEND_NOTIFY_HEADER);
                      return;
                    }
                    notifyHeader = ByteUtils
                        .readUnsignedShortLE((byte[]) resultMap
                            .get(BoltActionType.RESPONSE_CONFIG_VALUE));

                    // A GATT error from the block sender is passed on unchanged; any other failure
                    // becomes OAD_CAN_NOT_SEND_BINARY_PACKAGES.
                    ActionListener actionListener = new ActionListener() {
                      @Override
                      public void onActionCompletion(final GattAction action,
                          final BoltResultCode result,
                          final HashMap<BoltActionType, Object> resultMap) {
                        if (result != BoltResultCode.SUCCESS) {
                          notifyResult2(result == BoltResultCode.BLUETOOTH_GATT_ERROR ?
                              BoltResultCode.BLUETOOTH_GATT_ERROR :
                              BoltResultCode.OAD_CAN_NOT_SEND_BINARY_PACKAGES);
                          return;
                        }
                        notifyResult2(BoltResultCode.SUCCESS);
                      }
                    };
                    ProgressListener progressListener = new ProgressListener() {
                      @Override
                      public void onProgress(final GattAction action, final byte progress) {
                        // Drops progress from a sender that is no longer the current sub-action.
                        if (action != subAction) {
                          return;
                        }
                        if (oadListener != null) {
                          oadListener.onProgress(OadAction.this, progress);
                        }
                      }
                    };
                    // The new modes use OadBlockAction and the two old modes use
                    // SendBinaryPackagesAction; both take the same arguments.
                    if (firmwareMode != OadMode.OAD_MODE_OLD
                        && firmwareMode != OadMode.NORMAL_MODE_OLD) {
                      subAction = new OadBlockAction(
                          gattProvider,
                          timer,
                          handler,
                          characteristics,
                          firmwareImage,
                          notifyHeader,
                          connectionInterval,
                          progressListener,
                          actionListener);
                    } else {
                      subAction = new SendBinaryPackagesAction(
                          gattProvider,
                          timer,
                          handler,
                          characteristics,
                          firmwareImage,
                          notifyHeader,
                          connectionInterval,
                          progressListener,
                          actionListener);
                    }
                    subAction.start();
                  }
                });
            subAction.start();
          }
        });
        subAction.start();
      }
    });
    subAction.start();
  }

  @Override
  public void onConnectionStateChange(
      final BluetoothGatt gatt,
      final int status,
      final int newState) {
    // While a sub-action runs, only it handles the state change; otherwise a disconnect or a
    // failed status calls disconnect().
    if (subAction != null) {
      subAction.onConnectionStateChange(gatt, status, newState);
    } else {
      if (newState == BluetoothGatt.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
        disconnect();
      }
    }
  }

  @Override
  public void onServicesDiscovered(
      final BluetoothGatt gatt,
      final int status) {
    // These callbacks are only forwarded, and they are dropped while no sub-action is set.
    if (subAction != null) {
      subAction.onServicesDiscovered(gatt, status);
    }
  }

  @Override
  public final void onCharacteristicRead2(
      final BluetoothGatt gatt,
      final BluetoothGattCharacteristic characteristic,
      final byte[] data,
      final int status) {
    if (subAction != null) {
      subAction.onCharacteristicRead2(gatt, characteristic, data, status);
    }
  }

  @Override
  public void onCharacteristicWrite(
      final BluetoothGatt gatt,
      final BluetoothGattCharacteristic characteristic,
      final int status) {
    if (subAction != null) {
      subAction.onCharacteristicWrite(gatt, characteristic, status);
    }
  }

  @Override
  public final void onCharacteristicChanged(
      final BluetoothGatt gatt,
      final BluetoothGattCharacteristic characteristic,
      final byte[] data) {
    if (subAction != null) {
      subAction.onCharacteristicChanged(gatt, characteristic, data);
    }
  }

  @Override
  public void onDescriptorWrite(
      final BluetoothGatt gatt,
      final BluetoothGattDescriptor descriptor,
      final int status) {
    if (subAction != null) {
      subAction.onDescriptorWrite(gatt, descriptor, status);
    }
  }
}
