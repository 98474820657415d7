/*
 * Callback receiving the list of devices once connected-device retrieval completes.
 */
package com.evlaria.bolt.listener.external;

import com.evlaria.bolt.BoltDevice;

import java.util.List;

public interface BoltAdapterRetrieveConnectedDevicesCallback {
  void onCompleted (List<BoltDevice> activeArray);
}
