package com.evlaria.link.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the server's ISO-8601 UTC dates, e.g. "2016-03-01T10:20:30Z" or
 * "2016-03-01T10:20:30.123Z".
 */
public class DateTimeUtil {

    /**
     * The millisecond pattern must come first: parse accepts a matching prefix, so the seconds
     * pattern would take "10:20:30.123" and drop the 123 ms.
     */
    private static final String[] UTC_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss"};

    /**
     * Returns null when the text is null or matches neither format, so a parse goes on.
     */
    public static Date parseUTCDateTime(String text) {
        if (text == null) {
            return null;
        }
        // The patterns have no zone field, so the Z is dropped and UTC is set instead; text
        // without a Z is read as UTC too.
        String plain = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        for (String pattern : UTC_FORMATS) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            try {
                return format.parse(plain);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
