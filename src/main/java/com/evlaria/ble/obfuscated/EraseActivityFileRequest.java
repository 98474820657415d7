/*
 * Erases the file with handle 256 by passing that handle to the base erase command.
 */
package com.evlaria.ble.obfuscated;

public class EraseActivityFileRequest extends FileEraseCommand {
   @Override
   public String getName() {
      return "fileEraseActivity";
   }

   public void buildPayload() {
      super.setFileHandle((short)256);
   }
}
