/*
 * Converts byte arrays to uppercase hex text and moves values between signed Java types and their
 * unsigned readings at 8, 16 and 32 bits. Widening methods add 2^n to negative input, while
 * narrowing methods keep the low bits of non-negative input and return 0 for negative input.
 */
package com.evlaria.ble.obfuscated;

import java.util.Locale;

public class ByteUtils {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        return toHexWithSeparator(bytes, "");
    }

    /**
     * Every byte but the last is followed by the separator and the last is not, so {0x0A, 0xFF}
     * with ":" gives "0A:FF". Null or empty input gives null.
     */
    public static String toHexWithSeparator(byte[] bytes, String separator) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < bytes.length - 1) {
            result.append(String.format(Locale.US, "%02X" + separator, new Object[]{Byte.valueOf(bytes[i])}));
            i++;
        }
        if (i == bytes.length - 1) {
            result.append(String.format(Locale.US, "%02X", new Object[]{Byte.valueOf(bytes[i])}));
        }
        return result.toString();
    }

    public static String toHexReversed(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            result.append(String.format(Locale.US, "%02X", new Object[]{Byte.valueOf(bytes[i])}));
        }
        return result.toString();
    }

    /**
     * Unlike the other hex methods, an empty array gives "" rather than null. Masking with 255
     * makes the byte -1 index "F","F" instead of going negative.
     */
    public static String toHexCompact(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] digits = new char[(bytes.length * 2)];
        for (int j = 0; j < bytes.length; j++) {
            int i = bytes[j] & 255;
            digits[j * 2] = HEX_DIGITS[i >>> 4];
            digits[(j * 2) + 1] = HEX_DIGITS[i & 15];
        }
        return new String(digits);
    }

    public static long intToUnsignedLong(int x) {
        if (x < 0) {
            // For example, -1 becomes -1 + 4294967296 = 4294967295.
            return ((long) x) + 4294967296L;
        }
        return (long) x;
    }

    /**
     * Keeps the low 32 bits of a non-negative long, so 4294967295 becomes -1 and 4294967296
     * becomes 0.
     */
    public static int longToInt(long x) {
        if (x >= 0) {
            return (int) (4294967295L & x);
        }
        return 0;
    }

    /**
     * Same scheme at 16 and 8 bits: (short)-1 gives 65535, and byteToUnsignedShort((byte)-128)
     * gives 128.
     */
    public static int shortToUnsignedInt(short x) {
        if (x < (short) 0) {
            return x + 65536;
        }
        return x;
    }

    public static short intToShort(int x) {
        if (x >= 0) {
            return (short) (65535 & x);
        }
        return (short) 0;
    }

    public static short byteToUnsignedShort(byte x) {
        if (x < (byte) 0) {
            return (short) (x + 256);
        }
        return (short) x;
    }

    public static byte shortToByte(short x) {
        if (x >= (short) 0) {
            return (byte) (255 & x);
        }
        return (byte) 0;
    }

    public static byte booleanToByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static boolean byteToBoolean(byte value) {
        return value != (byte) 0;
    }

    /**
     * Gives the empty string for null and lowercase hex of the identity hash otherwise, which
     * ignores any overridden hashCode.
     */
    public static String identityHashHex(Object obj) {
        if (obj == null) {
            return "";
        }
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Only the low 16 bits are emitted, low byte first, so 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] intToLittleEndianBytes(int value) {
        return new byte[]{(byte) (value & 255), (byte) ((value >> 8) & 255)};
    }
}
