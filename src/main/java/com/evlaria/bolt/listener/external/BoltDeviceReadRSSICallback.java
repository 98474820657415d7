/*
 * Callback receiving a device's rssi once a read completes.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltDeviceReadRSSICallback {
  void onCompleted(BoltDevice boltDevice, int rssi);
}
