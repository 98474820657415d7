package com.evlaria.ble.obfuscated;

public class LogTags {
    /**
     * Log tags are limited to 23 characters on older Android versions.
     */
    public static String getTag(Class<?> cls) {
        String name = cls.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }
}
