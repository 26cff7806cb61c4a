/*
 * Runs on the main thread for each FileDownloader broadcast, writes into service.cache, and then
 * broadcasts again through the service where the screen needs to hear of it. Each branch first
 * checks that FROM_URI is present, non-empty and tracked, and only then touches the cache.
 * DOWNLOADING, DOWNLOADED and ERROR are broadcast again by the service, while CANCELLED only
 * changes the status.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes for urls the current cache tracks.
 * Urls it does not track, such as ones from a map replaced by a load, are ignored.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{

    /**
     * Service whose cache is updated and whose broadcast methods are called.
     */
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            String from = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");

            // This move to DOWNLOADING is what lets cancelDownload send a cancel request; while
            // the status is still QUEUED, it sends none.
            if (from != null && from.length() > 0 && service.cache.isTracked(from))
            {
                // TO_PATH is passed on unchecked in the DOWNLOADING broadcast.
                String fullPath = intent.getStringExtra("com.valmetec.kirtan.extra.TO_PATH");
                service.cache.setStatus(from, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(from, fullPath);
            }
        }

        // This is a plain if rather than an else-if, but since the actions differ, at most one
        // branch runs per broadcast.
        if ("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            String from = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");

            if (from != null && from.length() > 0 && service.cache.isTracked(from))
            {
                String toFullPath = intent.getStringExtra("com.valmetec.kirtan.extra.TO_PATH");
                // Availability is set before the status changes, so anything notified of
                // DOWNLOADED already sees the entry as available.
                service.cache.setAvailable(from, true);
                service.cache.setStatus(from, CacheStatus.DOWNLOADED);
                // A missing AUTOPLAY extra counts as false.
                boolean autoPlay = intent.getBooleanExtra("com.valmetec.kirtan.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from, toFullPath, autoPlay);
            }

        } else
        if ("com.valmetec.kirtan.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String from = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");

            if (from != null && from.length() > 0 && service.cache.isTracked(from))
            {
                // Only the status changes here; no downloaded or error broadcast follows.
                service.cache.setStatus(from, CacheStatus.CANCELLED);
            }
        } else
        if ("com.valmetec.kirtan.FileDownloader.broadcast.ERROR".equals(action))
        {
            String from = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");

            if (from != null && from.length() > 0 && service.cache.isTracked(from))
            {
                // The status becomes ERROR before either broadcast. A non-empty message is sent
                // through broadcastFileError in the FILE extra; otherwise the generic error with
                // an empty FILE is sent.
                service.cache.setStatus(from, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    service.broadcastFileError(errorMessage);
                } else
                {
                    service.broadcastError();
                }
            }
        }
    }
}
