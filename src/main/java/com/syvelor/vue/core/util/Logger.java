package com.syvelor.vue.core.util;

/**
 * The application-level logger. It writes through Logger2, so the level set here applies to both.
 */
public final class Logger {
    private Logger() {
    }

    public static void setLogLevel(int level) {
        Logger2.setLogLevel(level);
    }

    public static void info(String tag, String message) {
        Logger2.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger2.w(tag, message);
    }

    public static void error(String tag, String message) {
        Logger2.e(tag, message);
    }
}
