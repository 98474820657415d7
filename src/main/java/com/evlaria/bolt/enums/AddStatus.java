/*
 * Outcomes of an add operation, each paired with a one-byte code in value.
 */
package com.evlaria.bolt.enums;

public enum AddStatus {
  FULL((byte) 0x02), ALREADY_ADD((byte) 0x01), SUCCESS((byte) 0x00);

  public final byte value;

  AddStatus(byte value) {
    this.value = value;
  }
}
