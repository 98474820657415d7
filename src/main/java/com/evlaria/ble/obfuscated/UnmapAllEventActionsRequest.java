/*
 * Sends a fixed three-byte command over one characteristic and ends the request on any error; it
 * takes no parameters.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnmapAllEventActionsRequest extends BleRequest {
   @Override
   public String getName() {
      return "eventActionUnmappingAll";
   }

   @Override
   public int getTimeout() {
      return 0;
   }

   @Override
   public String getCharacteristicUUID() {
      return "3dda0002-957f-7d4a-34a6-74696673696d";
   }

   /**
    * Always produces [2, 11, 48]; unlike the other fixed commands here, no getter supplies these
    * bytes, so any change belongs in this method.
    */
   public void buildPayload() {
      ByteBuffer buffer = ByteBuffer.allocate(3);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, (byte)2);
      buffer.put(1, (byte)11);
      buffer.put(2, (byte)48);
      this.payload = buffer.array();
   }

   @Override
   public void onError(int errorCode) {
      this.done = true;
   }
}
