/*
 * Holds per-app link data and a device callback; equality and hashing use only appId, which starts
 * at -1.
 */
package com.evlaria.link.satellites;

public class Satellite {

  public int appId = -1;
  public int uid;
  public String key;
  public String token;
  public String mappings;
  public IEvlariaDeviceCallback callback;

  @Override
  public boolean equals(Object o){
    return o instanceof Satellite && ((Satellite) o).appId == appId;
  }
  @Override
  public int hashCode() {
    return appId;
  }
}
