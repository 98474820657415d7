/*
 * Reads the file at handle 16, the handle EraseHardwareLogRequest erases, and exposes it as a
 * HardwareLogResult. parseResponse wraps the base transfer result into hardwareLog, onDataReceived
 * then attaches the raw bytes to it, and getResult, getLogResult and getResultJson all read that
 * one field. The timeout is 20000.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHardwareLogRequest extends FileTransferCommand {
   private HardwareLogResult hardwareLog;

   @Override
   public CommandResult getResult() {
      return this.getHardwareLog();
   }

   @Override
   public FileTransferResult getLogResult() {
      return this.getHardwareLog();
   }

   @Override
   protected FileTransferResult parseResponse(byte[] response) {
      return this.parseHardwareLog(response);
   }

   public GetHardwareLogRequest.HardwareLogResult getHardwareLog() {
      return this.hardwareLog;
   }

   @Override
   public String getName() {
      return "fileGetHardwareLog";
   }

   @Override
   public int getTimeout() {
      return 20000;
   }

   public void buildPayload() {
      super.prepareFileRequest((short)16, 0, 2048);
   }

   @Override
   public void onDataReceived(byte[] data) {
      // Relies on parseResponse having run earlier, since hardwareLog is only created there; the
      // received array reference is stored directly.
      super.onDataReceived(data);
      this.hardwareLog.data = data;
   }

   protected GetHardwareLogRequest.HardwareLogResult parseHardwareLog(byte[] response) {
      FileTransferResult superResult = super.parseResponse(response);
      // Replaces any earlier result, so a later parse drops data attached before it.
      this.hardwareLog = new GetHardwareLogRequest.HardwareLogResult(superResult);
      return this.hardwareLog;
   }

   @Override
   public JSONObject getResultJson() {
      JSONObject j = super.getResultJson();
      // Starts a fresh object when the base class returns none, so the data field can still be
      // added.
      if (j == null) {
         j = new JSONObject();
      }

      try {
         if (this.hardwareLog != null) {
            j.put("data", ByteUtils.toHex(this.hardwareLog.data));
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return j;
   }

   public static class HardwareLogResult extends FileTransferResult {
      public byte[] data = null;

      public HardwareLogResult(FileTransferResult result) {
         // A null base result leaves status, handle and length at their defaults.
         if (result != null) {
            this.status = result.status;
            this.fileHandle = result.fileHandle;
            this.fileLength = result.fileLength;
         }

      }
   }
}
