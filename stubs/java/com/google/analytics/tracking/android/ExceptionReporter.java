/*
 * Stand-in for Google Analytics v2's ExceptionReporter: an uncaught exception is recorded as an
 * event on the tracker, then handed on to the handler it wraps.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        tracker.sendEvent("Exception", String.valueOf(e), thread.getName(), null);
        if (original != null) {
            original.uncaughtException(thread, e);
        }
    }
}
