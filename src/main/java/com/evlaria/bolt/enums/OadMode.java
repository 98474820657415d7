/*
 * Four plain constants pairing OAD or normal mode with new or old variants.
 */
package com.evlaria.bolt.enums;

public enum OadMode {
  OAD_MODE_NEW,
  NORMAL_MODE_NEW,
  OAD_MODE_OLD,
  NORMAL_MODE_OLD
}
