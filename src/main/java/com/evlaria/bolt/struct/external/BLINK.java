/*
 * Holds a blink setting and converts it to and from a fixed 6-byte layout: three color bytes from
 * RGB.toBytes, then brightness, duration and frequency. The constructor passes brightness through
 * ByteUtils.clampPercent and duration and frequency through ByteUtils.clampUnsignedByte before
 * narrowing each to a byte. convertFromBytes reads the fields back and rebuilds the object through
 * the same constructor.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import junit.framework.Assert;

public class BLINK {

  public static final int LENGTH = 6;

  private RGB color;
  private byte brightness;
  private byte duration;
  private byte frequency;

  public RGB getColor() {
    return color;
  }

  public byte getBrightness() {
    return brightness;
  }

  /**
   * The field is a signed byte, so a duration of 200 is stored as (byte) 200, which is -56;
   * toUnsigned turns it back into a short.
   */
  public short getDuration() {
    return ByteUtils.toUnsigned(duration);
  }

  public short getFrequency() {
    return ByteUtils.toUnsigned(frequency);
  }

  public BLINK(RGB color, byte brightness, short duration, short frequency) {
    // assertNotNull throws AssertionFailedError on a null color, so toBytes and toString can use
    // color without a check.
    Assert.assertNotNull("Color must be not null", color);
    byte adjustedBrightness = ByteUtils.clampPercent(brightness);
    this.color = color;
    this.brightness = adjustedBrightness;
    // The cast keeps only the low eight bits of the clamped short.
    this.duration = (byte) ByteUtils.clampUnsignedByte(duration);
    this.frequency = (byte) ByteUtils.clampUnsignedByte(frequency);
  }

  public byte[] toBytes() {
    // LENGTH is RGB.LENGTH plus three: 3 + 3 = 6, so the four puts fill the buffer exactly and
    // array() returns the whole payload.
    ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
    buffer.put(this.color.toBytes());
    buffer.put(this.brightness);
    buffer.put(this.duration);
    buffer.put(this.frequency);
    return buffer.array();
  }

  @Override
  public String toString() {
    // Prints the stored signed bytes, so a duration of 200 shows as -56 here while getDuration
    // gives 200.
    return "Color:" + color.toString() + " Brightness:" + brightness + " Duration:" + duration + " Frequency:" + frequency;
  }

  public static BLINK convertFromBytes(byte[] bytes) {
    BLINK result = null;
    // Null input, or any length other than 6, returns null.
    if (bytes != null && bytes.length == LENGTH) {
      byte[] rawColor = Arrays.copyOfRange(bytes, 0, RGB.LENGTH);
      RGB color = RGB.convertFromBytes(rawColor);
      // Brightness is passed raw, so the constructor applies clampPercent to it again.
      byte rawBrightness = bytes[RGB.LENGTH];
      short duration = ByteUtils.toUnsigned(bytes[RGB.LENGTH + 1]);
      short frequency = ByteUtils.toUnsigned(bytes[RGB.LENGTH + 2]);
      result = new BLINK(color, rawBrightness, duration, frequency);
    }
    return result;
  }
}
