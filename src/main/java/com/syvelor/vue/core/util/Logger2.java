/*
 * Wraps android.util.Log with a single process-wide minimum level. Each method returns early when
 * minLogLevel is above its own priority, so the default INFO threshold drops debug messages. The
 * long-named methods forward to the short ones.
 */
package com.syvelor.vue.core.util;

import android.util.Log;

public final class Logger2 {
    private static int minLogLevel = Log.INFO;
    /**
     * Takes an android.util.Log priority constant. For example, Log.WARN (5) silences i and d but
     * keeps w and e.
     */
    public static void setLogLevel(int level) {
        minLogLevel = level;
    }

    public static void i(String tag, String message) {
        if (minLogLevel > Log.INFO) return;
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        if (minLogLevel > Log.DEBUG) return;
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (minLogLevel > Log.WARN) return;
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Exception e) {
        if (minLogLevel > Log.WARN) return;

        Log.w(tag, message, e);
    }

    public static void e(String tag, String message) {
        if (minLogLevel > Log.ERROR) return;
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Exception e) {
        if (minLogLevel > Log.ERROR) return;

        Log.e(tag, message, e);
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void warn(String tag, String message) {
        w(tag, message);
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }
}
