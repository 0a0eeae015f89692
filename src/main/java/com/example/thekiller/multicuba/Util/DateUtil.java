/*
 * Moves dates to the bounds of their day in the device's default time zone, and formats them as
 * dd/MM/yyyy text for range labels. Together the two bounds cover a whole day, so a range built
 * from startDate and endDate includes both end days.
 */
package com.example.thekiller.multicuba.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The same day at 00:00:00.000.
     */
    public static Date startDate(Date date) {
        // Calendar.getInstance uses the default zone, so the bounds follow the device's time zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * The same day at 23:59:59.999.
     */
    public static Date endDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    public static String format(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(date);
    }

    public static String formatRange(Date start, Date end) {
        // Both ends go through format, which drops the time, so a one-day range shows the same
        // text on each side.
        return format(start) + " - " + format(end);
    }

    /**
     * A range open to the future, from start on.
     */
    public static String formatRange(Date start) {
        return "Desde " + format(start);
    }
}
