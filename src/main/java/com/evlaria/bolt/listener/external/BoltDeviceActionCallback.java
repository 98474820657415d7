/*
 * Callback for a completed device action, giving the device, a BoltDeviceActionResult and any
 * result values keyed by BoltDeviceActionKeys.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.enums.external.BoltDeviceActionKeys;
import com.evlaria.bolt.enums.external.BoltDeviceActionResult;

import java.util.Map;

public interface BoltDeviceActionCallback {
  void onActionCompletion(BoltDevice boltDevice, BoltDeviceActionResult result, Map<BoltDeviceActionKeys, Object> boltActionValues);
}
