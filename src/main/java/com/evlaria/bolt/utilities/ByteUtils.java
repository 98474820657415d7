/*
 * Static helpers for unsigned byte values, hex display, byte-array edits, and recognising a Bolt
 * from its Bluetooth name and advertising data.
 */
package com.evlaria.bolt.utilities;

import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

public final class ByteUtils {

  public static short toUnsigned(byte value) {
    if (value >= 0) {
      return (short) value;
    }
    // Adding 256 maps negative bytes to 128..255, so -1 becomes 255.
    return (short) (256 + value);
  }

  public static short clampUnsignedByte(short value) {
    value = (short) Math.min(255, value);
    value = (short) Math.max(0, value);
    return value;
  }

  public static byte clampPercent(final byte percent) {
    return (byte) Math.min(100, Math.max(0, percent));
  }

  public static String padRight(StringBuilder sb, String pad, byte length) {
    byte currentLength = (byte) sb.length();

    if (currentLength < length) {
      // pad is appended once per missing position, so "ab" with pad "0" and length 5 gives
      // "ab000"; a longer sb is returned unchanged.
      for (int i = 0; i < length - currentLength; i++) {
        sb.append(pad);
      }
    }
    return sb.toString();
  }

  /**
   * Reads src[0] as the low byte and src[1] as the high byte, so {0x34, 0x12} gives 0x1234; src
   * needs at least two bytes.
   */
  public static int readUnsignedShortLE(byte[] src) {
    int val;
    int v0, v1;

    v0 = src[0];
    if (v0 < 0) {
      // Adding 255 and then 1 turns a negative byte into its unsigned value.
      v0 += 255;
      v0++;
    }
    v1 = src[1];
    if (v1 < 0) {
      v1 += 255;
      v1++;
    }
    val = v0 | (v1 << 8);

    return val;
  }

  public static String toHexString(byte[] src, String divider) {
    String result = "";
    if (null != src && src.length != 0) {
      int i = 0;
      String format = "%02X" + divider;
      StringBuilder builder = new StringBuilder();
      // Every byte except the last is written with the divider after it, so {0x0A, 0xFF} with ":"
      // gives "0A:FF"; null or empty input returns an empty string.
      while (i < src.length - 1) {
        builder.append(String.format(Locale.US, format, src[i]));
        i++;
      }
      if (src.length != i) {
        builder.append(String.format(Locale.US, "%02X", src[i]));
      }
      result = builder.toString();
    }
    return result;
  }

  public static byte[] reverse(byte[] src) {
    if (src == null) {
      return null;
    }
    byte result[] = new byte[src.length];
    int j = 0;
    for (int i = src.length - 1; i >= 0; i--) {
      result[j] = src[i];
      j++;
    }
    return result;
  }

  public static String toDisplayString(Object src) {
    String display = null;
    if (src instanceof byte[]) {
      byte[] valBuffer = (byte[]) src;
      display = ByteUtils.toHexString(valBuffer, ":");
      if (null == display) {
        display = "NULL";
      }
    } else if (null == src) {
      display = "NULL";
    } else {
      display = src.toString();
    }
    return display;
  }

  public static int indexOfByte(byte[] src, byte val) {
    if (src == null || src.length <= 0) {
      return -1;
    }
    for (int i = 0; i < src.length; i++) {
      if (val == src[i]) {
        return i;
      }
    }
    return -1;
  }

  public static byte[] removeByte(byte[] src, byte val) {
    if (src == null) {
      return null;
    }
    if (src.length <= 0) {
      return src;
    }
    // The result keeps src's length: kept bytes come first, and the tail holds one zero per
    // removed byte.
    ByteBuffer result = ByteBuffer.allocate(src.length);
    for (int i = 0; i < src.length; i++) {
      if (val != src[i]) {
        result.put(src[i]);
      }
    }
    return result.array();
  }

  /**
   * A device matches only when its name is MFBOLT and, when a scan record is given, that record
   * advertises the 16-bit service UUID 0xFFF0.
   */
  public static boolean isEvlariaBolt(BluetoothDevice device, byte[] scanRecord) {
    if (device.getName() == null || !device.getName().equals("MFBOLT")) {
      return false;
    }

    if (scanRecord == null) {
      // Without a scan record the name check alone decides.
      return true;
    }

    // The scan record data is packed as sequence of many AD structs
    // Each struct:
    //    1 byte: n: size of (remaining_type + value)
    //    1 byte: remaining_type  (remaining_data_size = n - 1)
    //    n-1 bytes: value
    short remaining_size;
    byte remaining_type;
    int index = 0;
    int struct_len;
    while (index < scanRecord.length) {
      remaining_size = (short) (scanRecord[index++] & 0xFF);

      // A zero length byte is skipped and parsing continues at the next byte.
      if (remaining_size <= 0) {
        // empty struct, move on to the next byte
        continue;
      }
      // A length byte at the very end has no type byte after it, so parsing stops.
      if (index >= scanRecord.length) {
        break;
      }
      remaining_type = (byte) (scanRecord[index++] & 0xFF);
      byte[] value = null;
      // The length counts the type byte, so one is removed to get the value size.
      remaining_size -= 1;
      if (remaining_size > 0) {
        struct_len = remaining_size;
        if (struct_len > scanRecord.length - index) {
          // A value that would run past the record ends parsing and the method returns false.
          break;
        }
        value = Arrays.copyOfRange(scanRecord, index, index + struct_len);
        index += struct_len;
      }
      // AD type 0x02 is a list of 16-bit service UUIDs; only a list of exactly one UUID, two
      // bytes, is checked.
      if (remaining_type == 0x02 && value != null) {
        if (value.length == 2) {
          // The UUID is little-endian, and 65520 is 0xFFF0.
          int uuid16 = (value[0] & 0xFF) + ((value[1] & 0xFF) << 8);
          if (uuid16 == 65520) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
