/*
 * Proximity reactions, each with a one-byte code from getValue; the codes run 0x00 to 0x03 in
 * declaration order.
 */
package com.evlaria.bolt.enums.external;

public enum BoltProximityMode {
  NOTHING((byte) 0x00),
  RGB((byte) 0x01),
  BLINK((byte) 0x02),
  LIGHTSHOW((byte) 0x03);

  final byte value;

  BoltProximityMode(byte value) {
    this.value = value;
  }

  public final byte getValue() {
    return value;
  }
}
