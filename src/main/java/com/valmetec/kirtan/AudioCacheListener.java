/*
 * Lets a cache owner react to each url's status change as it happens.
 */
package com.valmetec.kirtan;

/**
 * Told by an AudioCache whenever the status of an entry changes.
 */
public interface AudioCacheListener {

    void onStatusChanged(String url, CacheStatus status);
}
