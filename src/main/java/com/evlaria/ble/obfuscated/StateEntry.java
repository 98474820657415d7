package com.evlaria.ble.obfuscated;

/**
 * A swim state change read from a compressed sync record, at a timestamp with tenths of seconds.
 */
public class StateEntry {
    public StateType type;
    public double timestamp;

    public enum StateType {
        IDLE, START, LAP, END;

        /**
         * The two-bit value from the record, 0 to 3.
         */
        public static StateType fromValue(int value) {
            // Masking with 3 keeps any int in range, so no value throws. The declaration order
            // IDLE, START, LAP, END must stay as it is.
            return values()[value & 3];
        }
    }
}
