package com.syvelor.vue.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text conversions. The service's dates are UTC, so patterns are read and written in UTC.
 */
public final class DateUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateUtils() {
    }

    /** Rewrites date from inPattern to outPattern; null when date is null or doesn't match. */
    public static String formatStringDate(String date, String inPattern, String outPattern) {
        Date parsed = parse(date, inPattern);
        return parsed == null ? null : format(parsed, outPattern);
    }

    /** The year of date read with inPattern, e.g. "2001"; null when date is null or doesn't match. */
    public static String toYearStr(String date, String inPattern) {
        Date parsed = parse(date, inPattern);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(UTC, Locale.US);
        calendar.setTime(parsed);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    private static Date parse(String date, String pattern) {
        if (date == null) {
            return null;
        }
        try {
            return format(pattern).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Date date, String pattern) {
        return format(pattern).format(date);
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        return format;
    }
}
