package com.valmetec.kirtan;

/**
 * Holder for Singleton instance.
 */
final class AnalyticsTrackerHolder {
    /**
     * Built once by JVM class initialization, which is thread-safe, the first time the holder is
     * used.
     */
    public static final AnalyticsTracker instance = new AnalyticsTracker();
}
