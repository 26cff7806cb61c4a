/*
 * Enum of cache entry states; renaming a constant changes the broadcast strings.
 */
package com.valmetec.kirtan;

/**
 * Status of an audio cache entry. The names are sent in STATUS_CHANGE broadcasts.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
