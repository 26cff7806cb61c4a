// Plain stand-in for the Google Analytics v3 library; it sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Uncaught exception handler that passes every exception on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * Creates the reporter.
     *
     * @param tracker tracker for exception hits
     * @param serviceManager service manager
     * @param originalHandler handler that gets every exception
     * @param context Context object
     */
    public ExceptionReporter(final Tracker tracker, final GAServiceManager serviceManager,
             final Thread.UncaughtExceptionHandler originalHandler, final Context context) {
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // Only forwards the exception; the real v3 reporter sends an exception hit through its
        // tracker first.
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
