package com.tencent.wecomic.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parts of a date given in milliseconds, in the device's time zone.
 */
public class DateUtils {

    /**
     * The short month name, e.g. "Jun".
     */
    public static String formatMonth(long timeInMillis) {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe. Month names
        // follow the device language.
        return new SimpleDateFormat("MMM", Locale.getDefault()).format(new Date(timeInMillis));
    }

    /**
     * The day of the month, 1 to 31.
     */
    public static int getDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
