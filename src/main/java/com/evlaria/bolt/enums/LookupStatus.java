/*
 * Outcomes of a lookup, each paired with a one-byte code in value.
 */
package com.evlaria.bolt.enums;

public enum LookupStatus {
  NOT_FOUND((byte) 0x01), SUCCESS((byte) 0x00);

  public final byte value;

  LookupStatus(byte value) {
    this.value = value;
  }
}
