/*
 * Abstract base holding a ShineConfiguration with a timestamp, partial second and time-zone offset
 * as public fields.
 */
package com.evlaria.ble.shine.controller;

import com.evlaria.ble.shine.ShineConfiguration;

public abstract class ConfigurationSession {
   public int mPartialSecond;
   public ShineConfiguration mShineConfiguration;
   public short mTimeZoneOffset;
   public long mTimestamp;
}
