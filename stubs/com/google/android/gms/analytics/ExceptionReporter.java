package com.google.android.gms.analytics;

import android.content.Context;

/** Stand-in for Google Analytics' crash reporter (play-services analytics, not served): reports the crash, then hands it on. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler next;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        if (tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder().setDescription(thread.getName() + ": " + error).setFatal(true).build());
        }
        if (next != null) {
            next.uncaughtException(thread, error);
        }
    }
}
