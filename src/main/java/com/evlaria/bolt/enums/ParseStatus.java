/*
 * Parse outcomes; value holds the same 0x00 byte for both constants.
 */
package com.evlaria.bolt.enums;

public enum ParseStatus {
  SUCCESS, INVALID_LENGTH;
  public final byte value = (byte) 0x00;
}
