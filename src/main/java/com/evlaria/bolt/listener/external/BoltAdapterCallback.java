/*
 * Adapter-level callbacks for discovered devices with rssi, unexpected scan stops and Bluetooth
 * state changes.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

public interface BoltAdapterCallback {
  void onDiscovered(BoltDevice boltDevice, int rssi);
  void onDidStopScanningUnexpectedly();
  void onBluetoothStateChanged(int state);
}
