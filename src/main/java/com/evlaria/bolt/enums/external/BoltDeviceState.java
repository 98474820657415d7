/*
 * Connection lifecycle states, each with an int code from getValue; the codes run 0 to 7 in
 * declaration order.
 */
package com.evlaria.bolt.enums.external;

public enum BoltDeviceState {
  DISCONNECTED(0),
  CONNECTING(1),
  CONNECTED(2),
  PREPARING(3),
  OAD(4),

  UPDATING(5),
  READY(6),
  BUSY(7);

  final int value;

  BoltDeviceState(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
