package com.evlaria.link.utils;

/**
 * Hex text to bytes, the inverse of ByteUtils.toHex: "02070900" gives {2, 7, 9, 0}.
 */
public class StringUtils {

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Stops before a lone last digit, so "abc" gives the single byte 0xab.
        for (int i = 0; i < len - 1; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
