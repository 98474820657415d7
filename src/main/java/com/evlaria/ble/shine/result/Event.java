/*
 * Abstract timestamped event whose equals and hashCode use only mTimestamp, so events of any two
 * subclasses with one timestamp compare equal.
 */
package com.evlaria.ble.shine.result;

public abstract class Event {
   public long mTimestamp;

   public Event(long timestamp) {
      this.mTimestamp = timestamp;
   }

   @Override
   public boolean equals(Object other) {
      boolean equal;
      if(other instanceof Event && this.mTimestamp == ((Event)other).mTimestamp) {
         equal = true;
      } else {
         equal = false;
      }

      return equal;
   }

   @Override
   public int hashCode() {
      // Keeps only the low 32 bits of the timestamp.
      return (int)this.mTimestamp;
   }
}
