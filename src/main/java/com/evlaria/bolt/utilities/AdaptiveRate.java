/*
 * Keeps one process-wide rate: a base value divided by the midpoint of a low/high window inside 1
 * to 6, which decrease narrows from the top and increase raises from the bottom.
 */
package com.evlaria.bolt.utilities;

public final class AdaptiveRate {

  private static float low = 1.0f;
  private static float high = 6.0f;
  private static float value;

  public static void reset(float defaultValue) {
    value = defaultValue;
    high = 6.0f;
    low = 1.0f;
  }

  public static float getRate() {
    // After reset the midpoint is 3.5; one decrease makes high 5.5, so the rate becomes value /
    // 3.25.
    return value / ((high + low) / 2.0f);
  }

  public static float decrease() {
    if (Math.abs(high - low) < 0.01f) {
      low = Math.max(1.0f, low - 0.5f);
    }
    high = Math.max(low, high - 0.5f);
    return getRate();
  }

  public static float increase() {
    low = Math.min(high, low + 0.5f);
    return getRate();
  }
}
