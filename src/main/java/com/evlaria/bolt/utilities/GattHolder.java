/*
 * Holds at most one BluetoothGatt and closes the old one before storing a different one; other
 * object types are ignored.
 */
package com.evlaria.bolt.utilities;

import android.bluetooth.BluetoothGatt;

public final class GattHolder extends ObjectHolder {

  public final BluetoothGatt getGatt() {
    return super.getObject();
  }

  @Override
  public final synchronized void setObject(Object obj) {
    if (obj instanceof BluetoothGatt && obj != this.object) {
      closeGatt();
      this.object = obj;
    }
  }

  public final synchronized void closeGatt() {
    BluetoothGatt gatt = super.getObject();
    if (gatt != null) {
      try {
        gatt.close();
      } catch (Exception exp) {
        exp.printStackTrace();
      }
      // Clearing the field keeps a later close from closing the same Gatt twice.
      this.object = null;
    }
  }
}
