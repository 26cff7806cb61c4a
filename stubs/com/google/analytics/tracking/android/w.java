// Plain stand-in for the Google Analytics v3 library (GAServiceManager); it sends nothing.
package com.google.analytics.tracking.android;

/**
 * Service manager: dispatch settings, no dispatching.
 */
public class w {
    private static final w INSTANCE = new w();
    private int dispatchPeriod = 1800;

    /**
     * Returns the single instance.
     *
     * @return the instance
     */
    public static w a() {
        return INSTANCE;
    }

    /**
     * Sets the dispatch period.
     *
     * @param dispatchPeriodSeconds period in seconds
     */
    public void a(final int dispatchPeriodSeconds) {
        dispatchPeriod = dispatchPeriodSeconds;
    }

    /**
     * Dispatches queued hits; the stand-in has none.
     */
    public void c() {
    }
}
