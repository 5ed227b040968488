package com.draratro.snei.np.android.sso.client.internal.util;

import com.draratro.snei.np.android.sso.share.log.Log2;

/**
 * Traces the SSO calls: each hook logs the method that called it.
 */
public final class SsoLogUtil {

    private static final SsoLogUtil INSTANCE = new SsoLogUtil();

    private SsoLogUtil() {
    }

    public static SsoLogUtil getInstance() {
        return INSTANCE;
    }

    /** Before a call to the SSO service app. */
    public void check() {
        log("check");
    }

    /** Before a request of the WebView flow. */
    public void trace() {
        log("trace");
    }

    private void log(String hook) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        Log2.trace("SsoLog", "%s: %s", hook, stack.length > 2 ? stack[2] : "?");
    }
}
