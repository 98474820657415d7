package com.evlaria.link.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests shared by the app (Flurry user id, third-party app secrets).
 */
public class CryptoUtils {

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. A
     * 16-byte digest gives 32 characters, and a byte of 0x0a is written as "0a". Returns "" if MD5
     * is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        String digest;
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance(MD5);
            // A null string throws here, outside the catch.
            digester.update(s.getBytes());
            byte messageDigest[] = digester.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0..255 before it is converted. For
                // example, -1 becomes "ff" and not "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values with a leading zero, so every byte takes exactly two
                // characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            // This should not happen...
            digest = "";
        }
        // Reached only when MD5 is unavailable; the success path returns from inside the try.
        return digest;
    }
}
