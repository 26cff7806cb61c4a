/*
 * One-method adapter from the AudioCacheListener callback to the service's status broadcast.
 */
package com.valmetec.kirtan;

/**
 * Sends each status change of a loaded cache out as a STATUS_CHANGE broadcast through the loader
 * receiver's service.
 */
final class CacheLoadListener implements AudioCacheListener {

    final AudioCacheLoaderReceiver receiver;

    CacheLoadListener(final AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(final String url, final CacheStatus status) {
        // The service is read from the receiver at each call instead of being stored here, so it
        // is whatever the receiver holds at that moment.
        receiver.service.broadcastStatus(url, status);
    }
}
