// Plain stand-in for the Google Analytics v3 library; it sends nothing.
package com.google.analytics.tracking.android;

/**
 * Service manager: dispatch settings, no dispatching.
 */
public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    private int dispatchPeriod = 1800;

    /**
     * Returns the single instance.
     *
     * @return the instance
     */
    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the dispatch period.
     *
     * @param dispatchPeriodSeconds period in seconds
     */
    public void setLocalDispatchPeriod(final int dispatchPeriodSeconds) {
        // Only stores the period, which nothing reads here; the real manager dispatches on it.
        dispatchPeriod = dispatchPeriodSeconds;
    }

    /**
     * Dispatches queued hits; the stand-in has none.
     */
    public void dispatchLocalHits() {
    }
}
