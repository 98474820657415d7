package com.evlaria.ble.obfuscated;

public class ActivityFileParserFactory {
    /**
     * File format 0x13 is the compressed record; 0x11 and 0x12 are the fixed-length ones.
     */
    public static SyncDataParser createParser(int format) {
        if (format == 0x13) {
            return new CompressedSyncParser();
        }
        // Any other format, unknown ones included, gets the fixed-length parser.
        return new ActivitySyncParser();
    }
}
