// Plain stand-in for the Google Analytics v3 library; it sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Analytics entry point: hands out trackers and keeps the app opt-out flag.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean appOptOut;

    /**
     * Returns the single instance.
     *
     * @param context Context object
     * @return the instance
     */
    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            // The context is ignored here; the real library uses it to set up dispatching.
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Returns a tracker for a tracking id.
     *
     * @param trackingId tracking id
     * @return a new tracker
     */
    public Tracker getTracker(final String trackingId) {
        return new Tracker(trackingId);
    }

    /**
     * Returns the app opt-out flag.
     *
     * @return true when opted out
     */
    public boolean getAppOptOut() {
        return appOptOut;
    }

    /**
     * Sets the app opt-out flag.
     *
     * @param optOut true to opt out
     */
    public void setAppOptOut(final boolean optOut) {
        appOptOut = optOut;
    }
}
