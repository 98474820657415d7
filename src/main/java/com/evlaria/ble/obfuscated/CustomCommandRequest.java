/*
 * Sends a caller-supplied payload to a caller-chosen characteristic and turns each reply into a
 * result, forwarding non-empty replies to a callback. configure sets the characteristic, payload
 * and timeout; until it runs, the characteristic is null and the timeout is 10000. Each reply
 * replaces the stored result, and completesOnReceive decides whether errors end the request.
 */
package com.evlaria.ble.obfuscated;

import com.evlaria.ble.setting.customcmd.CustomCommandResponse;
import com.evlaria.ble.shine.ShineProfile;

public class CustomCommandRequest extends BleRequest {
   private String characteristicUuid;
   private ShineProfile.CustomCommandResponseCallback responseCallback;
   private CustomRequestResult lastResult;
   private int timeoutMs = 10000;
   private boolean completesOnReceive = false;
   private boolean responseReceived = false;

   /**
    * Returns null until the first onResponse call.
    */
   @Override
   public CommandResult getResult() {
      return this.getCustomResult();
   }

   public boolean isResponseReceived() {
      return this.responseReceived;
   }

   public CustomCommandRequest.CustomRequestResult getCustomResult() {
      return this.lastResult;
   }

   @Override
   public String getName() {
      return "customRequest";
   }

   @Override
   public String getCharacteristicUUID() {
      return this.characteristicUuid;
   }

   public void configure(ShineProfile.CustomCommandResponseCallback responseCallback, byte[] payload, String characteristicUuid, int timeoutMs, boolean completesOnReceive) {
      this.responseCallback = responseCallback;
      this.characteristicUuid = characteristicUuid;
      this.timeoutMs = timeoutMs;
      this.payload = payload;
      this.completesOnReceive = completesOnReceive;
   }

   @Override
   public void onResponse(String characteristicUUID, byte[] response) {
      // A 0-byte reply gets status 2 and leaves responseReceived and the callback untouched; a
      // 3-byte reply gets status 0, is wrapped with its characteristic UUID and passed to the
      // callback if one was set.
      CustomCommandRequest.CustomRequestResult result = new CustomCommandRequest.CustomRequestResult();
      result.status = computeStatus(response);
      if (result.status == 0) {
         this.responseReceived = true;
         result.response = new CustomCommandResponse(characteristicUUID, response);
         if (this.responseCallback != null) {
            this.responseCallback.onResponseReceived(result.response);
         }
      }

      // Stored even on failure, so getResult reflects the latest reply rather than the last good
      // one.
      this.lastResult = result;
   }

   // An empty response counts as a failure (status 2).
   private static byte computeStatus(byte[] response) {
      return (byte)(response.length <= 0 ? 2 : 0);
   }

   @Override
   public int getTimeout() {
      return this.timeoutMs;
   }

   @Override
   public void onError(int errorCode) {
      // With completesOnReceive set, errors leave done unchanged.
      if (!this.completesOnReceive) {
         this.done = true;
      }
   }

   public static class CustomRequestResult extends CommandResult {
      public CustomCommandResponse response = null;
   }
}
