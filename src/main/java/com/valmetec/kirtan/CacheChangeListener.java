/*
 * Connects the cache's status callbacks to the service's broadcasts, and its constructor also
 * fixes where cached audio files are stored.
 */
package com.valmetec.kirtan;

import java.io.File;

/**
 * Sends each status change of the service's cache out as a STATUS_CHANGE broadcast. Made in
 * AudioCacheService.onCreate, it also sets the cache folder of every AudioCacheMap to the app's
 * external files folder, or its internal files folder when there is no external one.
 */
final class CacheChangeListener implements AudioCacheListener {

    final AudioCacheService service;

    CacheChangeListener(final AudioCacheService service) {
        this.service = service;
        File folder = service.getExternalFilesDir(null);
        // cacheFolder is static on AudioCacheMap, so building any listener sets it for all maps;
        // getExternalFilesDir returns null when shared storage is unavailable.
        AudioCacheMap.cacheFolder = (folder != null ? folder : service.getFilesDir()).getAbsolutePath();
    }

    @Override
    public void onStatusChanged(final String url, final CacheStatus status) {
        service.broadcastStatus(url, status);
    }
}
