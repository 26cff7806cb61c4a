package com.valmetec.kirtan;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

/**
 * Google Analytics layer to minimize tracking support code.
 */
public final class AnalyticsTracker {        
    /**
     * Default Analytics Tracker constructor, used by the singleton holder.
     */
    AnalyticsTracker() {
    }

    /**
     * Return a Singleton instance of AnalyticsTracker object.
     * Returns Singleton AnalyticsTracker object
     *
     * @return AnalyticsTracker object
     */
    public static AnalyticsTracker getInstance() {
        // The instance is created when the holder class is first touched, which is the first call
        // here.
        return AnalyticsTrackerHolder.instance;
    }

    private GoogleAnalytics googleAnalytics;
    private Tracker tracker;
    /**
     * Both flags start so that nothing is sent: opted out and tracking disabled.
     */
    private static boolean optOut = true;
    private static boolean trackingEnabled = false;
    private Context appContext;

    /**
     * Return true if all Google Analytics tracking is disabled, false if enabled.
     *
     * @return true if GA is disabled
     */
    public static boolean getOptOut() {
        return optOut;
    }

    /**
     * Initialize Google Analytics tracking and exception reporter.
     *
     * @param   context         Context object
     */
    public final void initialize(final Context context) {
        // Read before appContext is assigned. appContext is set only when tracking is enabled, so
        // the one-time setup below runs on the first call that creates a tracker. Later calls skip
        // it, and the uncaught-exception handler is not wrapped twice. The current default handler
        // is passed in before being replaced.
        final boolean firstRun = appContext == null;

        // Set context and create a tracker instance
        if (context != null && trackingEnabled) {
            // Keeps the application context rather than the one passed, so a short-lived activity
            // is not retained.
            appContext = context.getApplicationContext();

            googleAnalytics = GoogleAnalytics.getInstance(context);
            tracker = googleAnalytics.getTracker("UA-00000000-1");
            tracker.set("&aip", "1");
            tracker.set("&av", "4.5.1");
        }

        // First initialization with a tracker
        if (firstRun && tracker != null) {
            // Read opt out state from Google Analytics
            final boolean isOptedOut = GoogleAnalytics.getInstance(appContext).getAppOptOut();
        
            // This might disable Google Analytics tracking
            Analytics.setOptOut(appContext, (!isOptedOut));

            // Configure the analytics service manager
            GAServiceManager.getInstance().setLocalDispatchPeriod(300);
            
            // Configure exception reporting
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), appContext));
        }
    }
    
    /**
     * Send a view for a given screen.
     * Pass a parameter with the name for view or window.
     *
     * @param   screen      string containing window name
     */
    public final void sendScreen(final String screen) {
        // All three conditions must hold, or the screen view is dropped silently.
        if (!optOut && tracker != null && trackingEnabled) {
            // Send screen view
            if (!optOut) {
                tracker.set("&cd", screen);
                tracker.send(MapBuilder.createAppView().build());
            }
        }
    }
    
    /**
     * Send a desired event for tracking behaviour.
     *
     * @param   category        string containing event category
     * @param   action          string containing event action
     * @param   label           string containing event's label
     * @param   value           long integer containing event's value 
     */
    public final void sendEvent(final String category, final String action, final String label, final Long value) {
        // optOut is not checked here; sendDefaultEvent checks it itself. Only a null label falls
        // back to the package name, so an empty label such as the one from sendDefaultEvent stays
        // "".
        if (tracker != null && trackingEnabled) {
            // Fall back to the package name when no label is given
            final String eventLabel = label != null ? label : "com.valmetec.kirtan";

            // Send event
            tracker.send(MapBuilder.createEvent(category, action, eventLabel, value).build());
        }
    }
    
    /**
     * Set application opt out preference.
     *
     * @param   isOptedOut      true when tracking is opted out, false otherwise
     */
    public final void setAppOptOut(final boolean isOptedOut) {
        // Does nothing until initialize has created googleAnalytics, and the value is not stored
        // for later.
        if (googleAnalytics != null) {
            googleAnalytics.setAppOptOut(isOptedOut);
        }
    }
    
    /**
     * Send default event value if tracking is enabled.
     */
    public final void sendDefaultEvent() {
        // Sends an event with empty category, action and label and a value of 0, only while not
        // opted out.
        if (!optOut) {
            sendEvent("", "", "", Long.valueOf(0L));
        }
    }
}
