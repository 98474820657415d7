/*
 * Callback receiving a device's OAD update progress as a byte percent.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceOADCallback {
  void onUpdateOADProgress(BoltDevice boltDevice, byte percent);
}
