/*
 * Callback receiving a device found by a LeScanner, along with its rssi.
 */
package com.evlaria.bolt.listener;

import com.evlaria.bolt.BoltDevice;
import com.evlaria.bolt.LeScanner;

public interface DiscoveryListener {
  void onDiscovered(LeScanner scanner, BoltDevice device, int rssi);
}
