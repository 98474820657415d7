/*
 * Holds one object; each getObject caller picks the type through an unchecked cast.
 */
package com.evlaria.bolt.utilities;

public class ObjectHolder {

  protected volatile Object object = null;

  public <T> T getObject() {
    return (T) this.object;
  }

  public synchronized void setObject(Object obj) {
    this.object = obj;
  }

}
