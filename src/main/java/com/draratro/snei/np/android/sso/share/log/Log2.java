/*
 * Thin wrapper over android.util.Log. trace and debug build their message with String.format and
 * log at the verbose and debug levels.
 */
package com.draratro.snei.np.android.sso.share.log;

import android.util.Log;

/**
 * Logging of the SSO library; the formatted forms use String.format.
 */
public final class Log2 {

    private Log2() {
    }

    public static void trace(String tag, String format, Object... args) {
        // The message is formatted before Log.v is called, whatever the log level.
        Log.v(tag, String.format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
