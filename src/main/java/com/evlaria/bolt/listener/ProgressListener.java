/*
 * Callback reporting the progress p of a GattAction as one byte.
 */
package com.evlaria.bolt.listener;

import com.evlaria.bolt.action.GattAction;

public interface ProgressListener {
  void onProgress(GattAction action, byte p);
}
