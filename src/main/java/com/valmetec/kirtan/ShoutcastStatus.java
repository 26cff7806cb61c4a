/*
 * Immutable holder for one reading of a stream server's status: six integer counters and a title,
 * set once in the constructor and read back through package-private getters. One shared instance
 * with zeros and an empty title stands for a failed reading, so callers always get a non-null
 * object.
 */
package com.valmetec.kirtan;

/**
 * Live stream status read from the stream server's 7.html page.
 */
final class ShoutcastStatus {
    /**
     * Shared status used when no status could be read.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int onlineStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String title;

    /**
     * Takes the values as given, with no range or null checks; ShoutcastTask.parse passes them in
     * the order they appear on the page.
     */
    ShoutcastStatus(final int currentListeners, final int onlineStatus, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String title) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * Get the shared empty status.
     *
     * @return  ShoutcastStatus with zero values and an empty title
     */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getOnlineStatus() {
        return onlineStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getTitle() {
        return title;
    }
}
