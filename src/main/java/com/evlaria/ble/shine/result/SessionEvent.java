/*
 * Event tagged as a session start or end; since equals is inherited, a start and an end with one
 * timestamp compare equal.
 */
package com.evlaria.ble.shine.result;

public class SessionEvent extends Event {
   public static final int SESSION_EVENT_TYPE_END = 1;
   public static final int SESSION_EVENT_TYPE_START = 0;
   public int mType;

   public SessionEvent(long timestamp, int type) {
      super(timestamp);
      this.mType = type;
   }
}
