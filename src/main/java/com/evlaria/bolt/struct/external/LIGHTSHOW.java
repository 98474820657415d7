/*
 * Holds a light show setting and converts it to and from a fixed 14-byte layout: start, end and
 * init colors of three bytes each, then direction, isRevert flag, duration, frequency and
 * brightness. The constructor rejects null colors or direction through junit Assert, stores
 * isRevert as 1 or 0, and passes duration, frequency and brightness through ByteUtils clamps.
 * convertFromBytes slices the same offsets back out and rebuilds the object through the
 * constructor, so decoded values go through the clamps again.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.enums.external.BoltLightShowDirection;
import com.evlaria.bolt.utilities.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

import junit.framework.Assert;

public class LIGHTSHOW {

  /**
   * Nine color bytes plus five single-byte fields: 3 * 3 + 5 = 14.
   */
  public static final int LENGTH = (RGB.LENGTH * 3) + 5;

  private RGB startColor;
  private RGB endColor;
  private RGB initColor;
  private BoltLightShowDirection direction;
  /**
   * Holds 1 for true and 0 for false, the byte that toBytes writes.
   */
  private byte isRevert;
  private byte duration;
  private byte frequency;
  private byte brightness;

  public RGB getStartColor() {
    return startColor;
  }

  public RGB getEndColor() {
    return endColor;
  }

  public RGB getInitColor() {
    return initColor;
  }

  public BoltLightShowDirection getDirection() {
    return direction;
  }

  /**
   * Returns the raw 1 or 0 byte, not a boolean.
   */
  public byte getIsRevert() {
    return isRevert;
  }

  public short getDuration() {
    return ByteUtils.toUnsigned(duration);
  }

  public short getFrequency() {
    return ByteUtils.toUnsigned(frequency);
  }

  public byte getBrightness() {
    return brightness;
  }

  public LIGHTSHOW(RGB startColor,
                   RGB endColor,
                   RGB initColor,
                   BoltLightShowDirection direction,
                   boolean isRevert,
                   short duration,
                   short frequency,
                   byte brightness) {
    // Each assertion throws AssertionFailedError before any field is set, so toBytes and toString
    // can dereference these fields without checks.
    Assert.assertNotNull("Start color must be not null.", startColor);
    Assert.assertNotNull("End color must be not null.", endColor);
    Assert.assertNotNull("Init color must be not null.", initColor);
    Assert.assertNotNull("Direction must be not null.", direction);
    this.startColor = startColor;
    this.endColor = endColor;
    this.initColor = initColor;

    this.direction = direction;
    this.isRevert = isRevert ? (byte) 1 : (byte) 0;
    // The cast keeps the low eight bits, so a value of 255 is stored as -1 and getDuration reads
    // it back as 255.
    this.duration = (byte) ByteUtils.clampUnsignedByte(duration);
    this.frequency = (byte) ByteUtils.clampUnsignedByte(frequency);
    this.brightness = ByteUtils.clampPercent(brightness);
  }

  public byte[] toBytes() {
    // The write order sets the layout: bytes 0-2 start, 3-5 end, 6-8 init, 9 direction, 10
    // isRevert, 11 duration, 12 frequency, 13 brightness; convertFromBytes must read the same
    // offsets.
    ByteBuffer buffer = ByteBuffer.allocate(LENGTH);
    buffer.put(this.startColor.toBytes());
    buffer.put(this.endColor.toBytes());
    buffer.put(this.initColor.toBytes());
    buffer.put(this.direction.getValue());
    buffer.put(this.isRevert);
    buffer.put(this.duration);
    buffer.put(this.frequency);
    buffer.put(this.brightness);
    return buffer.array();
  }

  @Override
  public String toString() {
    // Prints the stored signed bytes and the direction constant's name, so a duration of 200 shows
    // as -56.
    return "Start Color:" + startColor.toString()
        + " End Color:" + endColor.toString()
        + " Init Color:" + initColor.toString()
        + " Brightness:" + brightness
        + " Direction:" + direction.toString()
        + " isRevert:" + isRevert
        + " Duration:" + duration
        + " Frequency:" + frequency;
  }

  public static LIGHTSHOW convertFromBytes(byte[] bytes) {
    LIGHTSHOW result = null;
    // Null input, or any length other than 14, returns null.
    if (bytes != null && bytes.length == LENGTH) {
      byte[] rawStartColor = Arrays.copyOfRange(bytes, 0, RGB.LENGTH);
      RGB startColor = RGB.convertFromBytes(rawStartColor);

      // The end index of copyOfRange is exclusive, so the range 3 to 6 takes bytes 3, 4 and 5.
      byte[] rawEndColor = Arrays.copyOfRange(bytes, RGB.LENGTH, RGB.LENGTH * 2);
      RGB endColor = RGB.convertFromBytes(rawEndColor);

      byte[] rawInitColor = Arrays.copyOfRange(bytes, RGB.LENGTH * 2, RGB.LENGTH * 3);
      RGB initColor = RGB.convertFromBytes(rawInitColor);

      byte rawDirection = bytes[RGB.LENGTH * 3];
      // Only 0x00 decodes as STRAIGHT; every other byte, not just 0x01, decodes as REVERSE.
      BoltLightShowDirection direction = rawDirection == BoltLightShowDirection.STRAIGHT.getValue() ? BoltLightShowDirection.STRAIGHT : BoltLightShowDirection.REVERSE;
      // Only the byte 1 counts as true; 2 or any other nonzero value decodes as false.
      boolean isRevert = bytes[(RGB.LENGTH * 3) + 1] == 1;
      short duration = ByteUtils.toUnsigned(bytes[(RGB.LENGTH * 3) + 2]);
      short frequency = ByteUtils.toUnsigned(bytes[(RGB.LENGTH * 3) + 3]);
      // Brightness is passed raw and clamped again by the constructor.
      byte brightness = bytes[(RGB.LENGTH * 3) + 4];

      result = new LIGHTSHOW(startColor, endColor, initColor, direction, isRevert, duration, frequency, brightness);
    }
    return result;
  }
}
