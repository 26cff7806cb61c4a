// Plain stand-in for the Google Analytics v3 library; it sends nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameter map of a hit.
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /**
     * Returns a builder for a screen view hit.
     *
     * @return the builder
     */
    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "appview");
        return builder;
    }

    /**
     * Returns a builder for an event hit.
     *
     * @param category event category
     * @param action event action
     * @param label event label
     * @param value event value
     * @return the builder
     */
    public static MapBuilder createEvent(final String category, final String action, final String label, final Long value) {
        MapBuilder builder = new MapBuilder();
        builder.map.put("&t", "event");
        builder.map.put("&ec", category);
        builder.map.put("&ea", action);
        builder.map.put("&el", label);
        builder.map.put("&ev", value == null ? null : Long.toString(value));
        return builder;
    }

    /**
     * Builds the hit map.
     *
     * @return a copy of the parameters
     */
    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
