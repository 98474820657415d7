package com.evlaria.ble.obfuscated;

/**
 * Status byte shared by all request results; 0 means success.
 */
public class CommandResult {
   public byte status;
}
