/*
 * Callback for a finished GattAction, giving its result code and a map of values keyed by
 * BoltActionType.
 */
package com.evlaria.bolt.listener;

import com.evlaria.bolt.action.GattAction;
import com.evlaria.bolt.enums.BoltActionType;
import com.evlaria.bolt.enums.BoltResultCode;

import java.util.HashMap;

public interface ActionListener {
  void onActionCompletion(GattAction action, BoltResultCode code, HashMap<BoltActionType, Object> boltActionValue);
}
