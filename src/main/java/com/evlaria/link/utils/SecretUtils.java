/*
 * Derives a secret by passing the name and company identifier, concatenated, to CryptoUtils.md5.
 */
package com.evlaria.link.utils;

public class SecretUtils {
    public static String genSecret(String name, String companyIdentifier) {
        return CryptoUtils.md5(name + companyIdentifier);
    }
}
