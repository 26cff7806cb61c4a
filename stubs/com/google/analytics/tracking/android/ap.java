// Plain stand-in for the Google Analytics v3 library (GoogleAnalytics entry point); it sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Analytics entry point: hands out trackers and keeps the app opt-out flag.
 */
public class ap {
    private static ap instance;
    private boolean appOptOut;

    /**
     * Returns the single instance.
     *
     * @param context Context object
     * @return the instance
     */
    public static synchronized ap a(final Context context) {
        if (instance == null) {
            instance = new ap();
        }
        return instance;
    }

    /**
     * Returns a tracker for a tracking id.
     *
     * @param trackingId tracking id
     * @return a new tracker
     */
    public bi a(final String trackingId) {
        return new bi(trackingId);
    }

    /**
     * Returns the app opt-out flag.
     *
     * @return true when opted out
     */
    public boolean c() {
        return appOptOut;
    }

    /**
     * Sets the app opt-out flag.
     *
     * @param optOut true to opt out
     */
    public void b(final boolean optOut) {
        appOptOut = optOut;
    }
}
