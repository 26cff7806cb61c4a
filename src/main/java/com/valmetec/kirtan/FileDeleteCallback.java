/*
 * Carries a deleted file's url and path from the service through FileDeleteTask and back to the
 * service.
 */
package com.valmetec.kirtan;

/**
 * Updates the cache once FileDeleteTask ends: the entry is marked unavailable and READY, and a
 * DELETED broadcast goes out with the url and path.
 */
final class FileDeleteCallback {

    final AudioCacheService service;
    final String url;
    final String path;

    FileDeleteCallback(final AudioCacheService service, final String url, final String path) {
        this.service = service;
        this.url = url;
        this.path = path;
    }

    /**
     * Called on the main thread by FileDeleteTask.onPostExecute. The entry is marked unavailable
     * before its status changes, and the broadcast goes out last.
     */
    void onComplete() {
        service.setAvailable(url, false);
        service.setStatus(url, CacheStatus.READY);
        service.broadcastDeleted(url, path);
    }
}
