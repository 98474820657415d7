/*
 * Mutable boolean cell built on ValueHolder that hands the held value out as a primitive and
 * stores new values boxed.
 */
package com.evlaria.ble.util;

import com.evlaria.ble.obfuscated.ValueHolder;

public class MutableBoolean extends ValueHolder<Boolean> {
   public MutableBoolean(Boolean initialValue) {
      super(initialValue);
   }

   public boolean getValue() {
      return this.value;
   }

   public void setValue(boolean newValue) {
      this.value = Boolean.valueOf(newValue);
   }
}
