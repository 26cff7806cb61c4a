/*
 * Reads and writes the AudioCacheService fields directly, so it shares loadingFile, loading,
 * pendingLoadFile, pendingSaveFile and cache with the service, with no locks. Each LOADED,
 * CANCELLED or ERROR result is ignored unless its FILENAME matches loadingFile. Every accepted
 * result clears loading and loadingFile.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results, but only for the file in loadingFile. This keeps a load
 * started earlier and since replaced from overwriting the cache.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.valmetec.kirtan.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file != null && file.equals(service.loadingFile))
            {
                // The loaded file becomes the target of later saves from selectFile and onDestroy.
                service.pendingSaveFile = file;
                // The whole map is replaced by the parceled copy, and the old map's listener is
                // not carried over, so a listener is set on the new map below.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.valmetec.kirtan.extra.AUDIO_CACHE");

                // A load that was queued behind a save for this same file is now done. Dropping
                // the queue entry keeps the saver receiver from loading the file again.
                if (file.equals(service.pendingLoadFile))
                {
                    service.pendingLoadFile = "";
                }

                service.cache.setListener(new CacheLoadListener(this));
                // broadcastLoaded is called while loading is still true and loadingFile still
                // names the file; both are cleared only after it returns.
                service.broadcastLoaded(file);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if ("com.valmetec.kirtan.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            // A CANCELLED result replaces nothing: the current cache and pendingSaveFile stay as
            // they were.
            if (file != null && file.equals(service.loadingFile))
            {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
        } else
        if ("com.valmetec.kirtan.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file != null && file.equals(service.loadingFile))
            {
                // On ERROR the old map also stays, and only the load flags are cleared.
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
