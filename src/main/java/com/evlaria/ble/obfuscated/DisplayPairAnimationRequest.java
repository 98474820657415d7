/*
 * Builds a three-byte command from a header, an opcode and a sub-opcode, and finishes the request
 * on any error.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisplayPairAnimationRequest extends BleRequest {
   @Override
   public String getName() {
      return "displayPairAnimation";
   }

   public byte getOpcode() {
      return -15;
   }

   public byte getSubOpcode() {
      return 5;
   }

   @Override
   public String getCharacteristicUUID() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   @Override
   public int getTimeout() {
      return 0;
   }

   /**
    * Produces [2, -15, 5]; it shares header and opcode with ActivateRequest and differs only in
    * the third byte, which comes from getSubOpcode.
    */
   public void buildPayload() {
      byte opcode = this.getOpcode();
      byte subOpcode = this.getSubOpcode();
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, opcode);
      buffer.put(2, subOpcode);
      this.payload = buffer.array();
   }

   @Override
   public void onError(int errorCode) {
      this.done = true;
   }
}
