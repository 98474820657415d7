/*
 * Callback told when a device disconnects unexpectedly.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceCallback {
  void onDisconnectUnexpectedly(BoltDevice boltDevice);
}
