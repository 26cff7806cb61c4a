// Plain stand-in for the Google Analytics v3 library; it sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker: keeps its fields and drops every hit.
 */
public class Tracker {
    /**
     * Never merged into hits, unlike the real tracker, which sends these fields with each hit.
     */
    private final Map<String, String> fields = new HashMap<String, String>();

    /**
     * Creates a tracker.
     *
     * @param trackingId tracking id
     */
    Tracker(final String trackingId) {
        fields.put("&tid", trackingId);
    }

    /**
     * Sets a field sent with later hits.
     *
     * @param key field key
     * @param value field value
     */
    public void set(final String key, final String value) {
        fields.put(key, value);
    }

    /**
     * Sends a hit; the stand-in sends nothing.
     *
     * @param hit hit parameters
     */
    public void send(final Map<String, String> hit) {
    }
}
