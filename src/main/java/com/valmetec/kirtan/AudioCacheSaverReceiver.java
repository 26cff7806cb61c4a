/*
 * Matches each saver broadcast against the service's savingFile and drops results for any other
 * file. Each accepted result tells listeners through broadcastSaved, broadcastCancelled or
 * broadcastError, then clears saving and savingFile. Only after that does it hand pendingLoadFile
 * to loadCache, so the load starts with no save marked as running. The three branches run the same
 * steps apart from the broadcast.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results, but only for the file in savingFile. Saved, cancelled and error
 * all end the save and then start any queued load, so selectFile can still switch files when the
 * save fails.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{

    final AudioCacheService service;

    public AudioCacheSaverReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.valmetec.kirtan.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            // A null FILENAME is ignored.
            if (file != null && file.equals(service.savingFile))
            {
                service.broadcastSaved(file);
                service.saving = false;
                // Clearing saving before the queued load runs means loadCache is called with
                // saving already false.
                service.savingFile = "";

                // loadCache already clears pendingLoadFile when it starts the load. The reset
                // after it also covers the case where loadCache skipped the file because that file
                // was already loading.
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else
        if ("com.valmetec.kirtan.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file != null && file.equals(service.savingFile))
            {
                // A cancelled save still starts the queued load, just as a finished one does.
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";

                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else
        if ("com.valmetec.kirtan.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file != null && file.equals(service.savingFile))
            {
                // broadcastError takes no file name, unlike the other two outcomes.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";

                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }
}
