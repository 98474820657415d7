package com.evlaria.ble.shine;

/**
 * Device configuration, read and written as one; Gson stores it through its public fields.
 * Clock state: 0 off, 1 default, 2 on with time. -1 means not read.
 */
public class ShineConfiguration {
    public byte mClockState = -1;
    /**
     * mGoalValue has no "not read" marker and starts at 0.
     */
    public long mGoalValue;
    public byte mTripleTapState = -1;
    public byte mActivityTaggingState = -1;
    public short mBatteryLevel = -1;
}
