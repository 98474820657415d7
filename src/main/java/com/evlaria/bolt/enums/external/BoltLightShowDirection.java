/*
 * Light show direction with its one-byte value, which LIGHTSHOW writes into its byte layout and
 * reads back.
 */
package com.evlaria.bolt.enums.external;

public enum BoltLightShowDirection {
  STRAIGHT((byte) 0x00),
  REVERSE((byte) 0x01);

  private final byte value;

  BoltLightShowDirection(byte value) {
    this.value = value;
  }

  public final byte getValue() {
    return value;
  }
}
