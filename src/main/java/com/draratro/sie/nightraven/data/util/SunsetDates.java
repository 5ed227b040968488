/*
 * Shared date helpers: an ISO-8601 formatter with milliseconds and a literal Z, a month/day/year
 * formatter, and the current time in epoch milliseconds. The formatters are single static
 * instances shared by every caller.
 */
package com.draratro.sie.nightraven.data.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SunsetDates {
    public final static SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    public final static TimeZone utc = TimeZone.getTimeZone("UTC");
    public final static SimpleDateFormat mdyy = new SimpleDateFormat("M/d/yy", Locale.US);

    static {
        // The Z in the pattern is a literal, so without this zone the text would be read in the
        // default time zone.
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static long now() {
        return Calendar.getInstance(utc).getTime().getTime();
    }

    public static boolean isAfterSunsetDate() {
        return true;
    }
}
