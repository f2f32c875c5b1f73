package com.zenlator.cgmlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public enum DateFormat {
        /**
         * The text form of stored event times.
         */
        ALL_TIME("yyyy-MM-dd HH:mm:ss");

        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    /**
     * Parses in the device time zone; null when the text does not fit the format.
     */
    public static Date stringToDate(String text, DateFormat format) {
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe. Parsing is
            // lenient, so out-of-range fields roll over rather than fail.
            return new SimpleDateFormat(format.pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
