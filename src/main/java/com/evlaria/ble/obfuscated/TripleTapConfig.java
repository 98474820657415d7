/*
 * Reads a triple-tap enable setting through one fixed characteristic. buildPayload stores a
 * three-byte command in the inherited payload, and it must run before the request is sent.
 * onResponse turns the reply into a TripleTapState and sets done. getResult, getState and
 * getResultJson expose that state, which is null until a reply arrives.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class TripleTapConfig
  extends BleRequest
{
  private TripleTapConfig.TripleTapState state;
  
  @Override
  public CommandResult getResult()
  {
    return getState();
  }
  
  public TripleTapConfig.TripleTapState getState()
  {
    return state;
  }
  
  @Override
  public String getName()
  {
    return "getTripleTapEnable";
  }
  
  @Override
  public String getCharacteristicUUID()
  {
    return "3dda0002-957f-7d4a-34a6-74696673696d";
  }
  
  public byte getModeByte()
  {
    return 7;
  }
  
  public byte getSubModeByte()
  {
    return 3;
  }
  
  public void buildPayload()
  {
    byte modeByte = getModeByte();
    byte subModeByte = getSubModeByte();
    // The command is always the bytes 1, 7, 3.
    ByteBuffer buffer = ByteBuffer.allocate(3);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.put(0, (byte) 1);
    buffer.put(1, modeByte);
    buffer.put(2, subModeByte);
    payload = buffer.array();
  }
  
  @Override
  public void onResponse(String characteristicUuid, byte[] response)
  {
    TripleTapConfig.TripleTapState result = new TripleTapConfig.TripleTapState();
    // On a nonzero status, enabled is left at its default of false.
    result.status = checkOpcodeAndSubcode(response, (byte) 3, getModeByte());
    if (result.status == 0) {
      // the enable flag is the third byte of the response
      if (response.length < 3) {
        // A reply of fewer than three bytes, such as two bytes, is marked as status 1.
        result.status = 1;
      } else {
        // Any nonzero third byte counts as enabled, so a value of 2 reads as true.
        result.enabled = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN).get(2) != 0;
      }
    }
    state = result;
    // The state is stored before done is set.
    done = true;
  }
  
  @Override
  public JSONObject getResultJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      // Before any response, this returns an empty object.
      if (state != null)
      {
        json.put("result", state.status);
        json.put("enable", state.enabled);
      }
    }
    catch (JSONException e)
    {
      // A JSONException is printed, and whatever fields were already added are still returned.
      e.printStackTrace();
    }
    return json;
  }
  
  public static class TripleTapState
    extends CommandResult
  {
    public boolean enabled;
  }
}
