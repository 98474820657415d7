package com.evlaria.ble.obfuscated;

/**
 * Status byte shared by all request results; 0 means success. errorCode is the device's own error
 * byte where a reply carries one.
 */
public class CommandResult {
   public byte status;
   public byte errorCode;
}
