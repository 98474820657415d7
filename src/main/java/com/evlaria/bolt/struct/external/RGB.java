/*
 * Holds one color as red, green and blue shorts, each passed through ByteUtils.clampUnsignedByte,
 * and converts it to and from three bytes in red, green, blue order.
 */
package com.evlaria.bolt.struct.external;

import com.evlaria.bolt.utilities.ByteUtils;

public class RGB {
  public static final int LENGTH = 3;

  /**
   * The fields are declared red, blue, green, but toBytes and convertFromBytes both use red,
   * green, blue order.
   */
  private short red;

  private short blue;

  private short green;

  public short getR() {
    return red;
  }

  public short getG() {
    return green;
  }

  public short getB() {
    return blue;
  }

  public RGB(short red, short green, short blue) {
    this.red = ByteUtils.clampUnsignedByte(red);
    this.blue = ByteUtils.clampUnsignedByte(blue);
    this.green = ByteUtils.clampUnsignedByte(green);
  }

  @Override
  public String toString() {
    return "R=" + red + " G=" + green + " B=" + blue;
  }

  public byte[] toBytes() {
    // Each cast keeps the low eight bits, so 255 becomes byte -1; convertFromBytes reads it back
    // with toUnsigned.
    return new byte[]{(byte) this.red, (byte) this.green, (byte) this.blue};
  }

  public static RGB convertFromBytes(byte[] bytes) {
    RGB result;
    // A null array throws NullPointerException at this length check; a wrong length returns null.
    if (bytes.length != LENGTH) {
      result = null;
    } else {
      short red = ByteUtils.toUnsigned(bytes[0]);
      short green = ByteUtils.toUnsigned(bytes[1]);
      short blue = ByteUtils.toUnsigned(bytes[2]);
      result = new RGB(red, green, blue);
    }
    return result;
  }
}
