/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.valmetec.kirtan;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Format a time as minutes and seconds, e.g. 65000 gives "1:05"
     *
     * @param ms Time in ms
     * @return Time as "m:ss"
     */
    static String format(final int ms) {
        final int seconds = (ms / 1000) % 60;
        // Minutes are not wrapped into hours, so 3600000 ms gives "60:00".
        return (ms / 60000) + ":" + ((seconds < 10) ? "0" : "") + seconds;
    }
}
