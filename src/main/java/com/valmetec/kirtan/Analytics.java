/*
 * Routes activity, screen and event tracking to the single AnalyticsTracker instance, and sends
 * log messages straight to the Android log. start hands the activity to the tracker's initialize
 * method. Screens and launched activities both become screen views, and events are sent with no
 * value. stop does nothing, so start and stop need not be paired.
 */
package com.valmetec.kirtan;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Analytics facade over AnalyticsTracker.
 */
public final class Analytics {
    private Analytics() {
    }

    /**
     * Start tracking for an activity.
     *
     * @param   activity        Activity object
     */
    public static void start(final Activity activity) {
        AnalyticsTracker.getInstance().initialize(activity);
    }

    /**
     * Stop tracking for an activity; the tracker keeps nothing per activity.
     *
     * @param   activity        Activity object
     */
    public static void stop(final Activity activity) {
    }

    /**
     * Track a screen view.
     *
     * @param   activity        Activity object
     * @param   screen          screen name
     */
    public static void trackScreen(final Activity activity, final String screen) {
        AnalyticsTracker.getInstance().sendScreen(screen);
    }

    /**
     * Track an event without a value.
     */
    public static void trackEvent(final String category, final String action, final String label) {
        // The fourth argument, the event value, is always null from this facade.
        AnalyticsTracker.getInstance().sendEvent(category, action, label, null);
    }

    /**
     * Report an event without a value.
     */
    public static void reportEvent(final String category, final String action, final String label) {
        // reportEvent is only another name for trackEvent, so both send the same event.
        trackEvent(category, action, label);
    }

    /**
     * Track a launched activity as a screen view.
     *
     * @param   name            descriptive activity name
     */
    public static void trackActivity(final String name) {
        AnalyticsTracker.getInstance().sendScreen(name);
    }

    /**
     * Log an analytics message.
     */
    public static void log(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    /**
     * Pass the opt-out to the tracker.
     *
     * @param   context         Context object
     * @param   isToggled       true when tracking is enabled
     */
    public static void setOptOut(final Context context, final boolean isToggled) {
        // The flag is inverted: enabling tracking (isToggled true) sets opt-out to false, and
        // false sets opt-out to true.
        AnalyticsTracker.getInstance().setAppOptOut(!isToggled);
    }
}
