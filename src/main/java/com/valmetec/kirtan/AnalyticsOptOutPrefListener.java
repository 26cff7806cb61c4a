package com.valmetec.kirtan;

import android.preference.Preference;

import com.google.analytics.tracking.android.GAServiceManager;

/**
 * Preference listener for opt out setting changes.
 */
final class AnalyticsOptOutPrefListener implements Preference.OnPreferenceChangeListener {
    /**
     * Dispatched when opt out setting changes.
     * Return true to update state, false to disallow change.
     *
     * @param   preference      instance that processed change
     * @param   newValue        new Boolean setting
     *
     * @return  true            preference setting gets updated
     */
    @Override
    public final boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // A checked preference means tracking is enabled, so opt-out is its inverse. A newValue
        // that is not a Boolean throws here.
        final boolean isToggled = (Boolean) newValue;
        final boolean isOptedOut = !isToggled;

        // Log opt out and notify the analytics service manager
        if (isOptedOut) {
            Analytics.log("Analytics", "Disabled in Prefs");

            // Runs only when opting out. The enable message is logged only on opt-in.
            GAServiceManager.getInstance().dispatchLocalHits();
        }

        // Pass opt out to Google Analytics
        AnalyticsTracker.getInstance().setAppOptOut(isOptedOut);

        // Log opt in
        if (!isOptedOut) {
            Analytics.log("Analytics", "Enabled in Prefs");
        }

        // Always returning true lets every change be stored.
        return true;
    }
}
