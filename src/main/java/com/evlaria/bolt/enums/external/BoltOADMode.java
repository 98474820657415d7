/*
 * Selects image A or B, with int codes 0 and 1 from getValue.
 */
package com.evlaria.bolt.enums.external;

public enum BoltOADMode {
  ImageA(0x00),
  ImageB(0x01);

  private final int value;

  BoltOADMode(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }
}
