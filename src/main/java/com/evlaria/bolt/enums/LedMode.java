/*
 * Two-letter mode codes; toString returns the code itself, so string concatenation puts the raw
 * code, not the constant name.
 */
package com.evlaria.bolt.enums;

public enum LedMode {

  COLOR_GRADUAL_MODE("TS"),
  COLOR_NON_GRADUAL_MODE("TE"),
  DEFAULT_COLOR_LED("DF"),
  TRANSFER_OTA("UP");

  private final String code;

  LedMode(String code) {
    this.code = code;
  }

  @Override
  public final String toString() {
    return code;
  }
}
