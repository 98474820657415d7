/*
 * Wraps a short in three separate types, Sound, Vibe and LED, so a sound value cannot be passed
 * where an LED or Vibe value is expected. Each value is set once in its constructor and read only
 * through getValue, which the settings' toString methods use.
 */
package com.evlaria.ble.setting.pluto;

public class PlutoSequence {

    public static class Sound
    {
        private short value;

        public short getValue() {
            return value;
        }

        public Sound(short mValue)
        {
            value = mValue;
        }
    }

    public static class Vibe
    {
        private short value;

        public short getValue() {
            return value;
        }

        public Vibe(short mValue)
        {
            value = mValue;
        }
    }

    public static class LED
    {
        private short value;

        public short getValue() {
            return value;
        }

        public LED(short mValue)
        {
            value = mValue;
        }

    }

}
