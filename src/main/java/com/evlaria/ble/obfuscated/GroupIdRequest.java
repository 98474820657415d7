/*
 * Encodes a group id into a five-byte command and reports it back as a JSON parameter. In this
 * class the payload is filled only by setGroupId.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupIdRequest extends BleRequest {
   private short groupId;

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
      return 13;
   }

   public byte getTypeByte() {
      return 7;
   }

   public byte getModeByte() {
      return 1;
   }

   /**
    * Stores the id and rebuilds the payload in one call, so the reported parameter and the bytes
    * stay in step; the layout is [2, 13, 7, 1, id byte].
    */
   public void setGroupId(short groupId) {
      this.groupId = groupId;
      byte headerByte = this.getHeaderByte();
      byte opcode = this.getOpcode();
      byte typeByte = this.getTypeByte();
      byte modeByte = this.getModeByte();
      ByteBuffer buffer = ByteBuffer.allocate(5);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.put(0, headerByte);
      buffer.put(1, opcode);
      buffer.put(2, typeByte);
      buffer.put(3, modeByte);
      buffer.put(4, ByteUtils.shortToByte(groupId));
      this.payload = buffer.array();
   }

   @Override
   public JSONObject getParams() {
      JSONObject j = new JSONObject();

      try {
         // Widened to int for JSON; a negative short such as -5 stays -5.
         j.put("groupId", (int)this.groupId);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return j;
   }

   @Override
   public void onError(int errorCode) {
      this.done = true;
   }
}
