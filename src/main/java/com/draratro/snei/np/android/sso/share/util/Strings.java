package com.draratro.snei.np.android.sso.share.util;

public final class Strings {

    private Strings() {
    }

    /** Null becomes the empty string. */
    public static String nullable(String value) {
        return value == null ? "" : value;
    }

    /** Waits once on the lock, which the caller holds. */
    public static void waitObject(Object lock) throws InterruptedException {
        lock.wait();
    }
}
