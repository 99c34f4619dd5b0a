package com.mivorio.dev205396.app218525;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date strings stored with the feeds (last_update): now() writes one, parseDate reads it.
 */
final class DateUtils {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    static String now() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /**
     * @return the date, or null when the text is missing or not a stored date.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
