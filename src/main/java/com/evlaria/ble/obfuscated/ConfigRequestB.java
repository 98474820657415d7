/*
 * Sends a fixed four-byte configuration command over one characteristic and ends the request on
 * any error, without parsing any reply.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConfigRequestB extends BleRequest {
   @Override
   public int getTimeout() {
      return 0;
   }

   @Override
   public String getCharacteristicUUID() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   private byte getHeaderByte() {
      return 2;
   }

   public byte getOpcode() {
      return 7;
   }

   public byte getParamA() {
      return 15;
   }

   public byte getParamB() {
      return 2;
   }

   /**
    * Puts header, opcode, paramA and paramB at indices 0 to 3, giving [2, 7, 15, 2];
    * ConfigRequestA builds the same layout with different last two bytes.
    */
   public void buildPayload() {
      ByteBuffer buffer = ByteBuffer.allocate(4);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, this.getHeaderByte());
      buffer.put(1, this.getOpcode());
      buffer.put(2, this.getParamA());
      buffer.put(3, this.getParamB());
      this.payload = buffer.array();
   }

   @Override
   public void onError(int errorCode) {
      // The error code is ignored; any error finishes the request.
      this.done = true;
   }
}
