/*
 * Computes a CRC of a byte message from a seed through a native method.
 */
package com.evlaria.ble.util;

public class CRCCalculator {
   public static long computeCrc(long seed, byte[] message) {
      return new CRCCalculator().crc(seed, message);
   }

   native private int crc(long seed, byte[] message);
}
