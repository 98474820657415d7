/*
 * Builds a fixed three-byte activation command for one characteristic and marks the request
 * finished on any error, whatever the error code.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ActivateRequest extends BleRequest {
   @Override
   public String getName() {
      return "activate";
   }

   @Override
   public String getCharacteristicUUID() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   public byte getOpcode() {
      return -15;
   }

   /**
    * Writes the bytes by absolute index and always produces [2, -15, 11]; only the middle byte
    * comes from getOpcode, so an override there changes just that byte.
    */
   public void buildPayload() {
      byte opcode = this.getOpcode();
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, opcode);
      buffer.put(2, (byte)11);
      this.payload = buffer.array();
   }

   @Override
   public void onError(int errorCode) {
      this.done = true;
   }
}
