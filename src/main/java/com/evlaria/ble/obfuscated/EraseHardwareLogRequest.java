/*
 * Erases handle 16, the same handle GetHardwareLogRequest reads from.
 */
package com.evlaria.ble.obfuscated;

public class EraseHardwareLogRequest extends FileEraseCommand {
   @Override
   public String getName() {
      return "fileEraseHardwareLog";
   }

   public void buildPayload() {
      super.setFileHandle((short)16);
   }
}
