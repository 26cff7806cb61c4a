package com.valmetec.kirtan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio Cache service connection instance.
 */
final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio60226 audioActivity;

    AudioCacheServiceConnection(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    /**
     * Dispatched after the activity is bound with service class.
     *
     * @param   className   ComponentName object containing service class name
     * @param   service     IBinder object that is the interface for interaction with service
     */
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        // Now bind reference to service class instance
        audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // Marked bound before the cache file is selected.
        audioActivity.cacheBound = true;

        // Open selected file
        audioActivity.audioCacheService.selectFile("Audio60226_cache.dat");
    }

    /**
     * Dispatched on Cache Service connections disruption.
     *
     * @param   className   ComponentName object containing service class name
     */
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Android calls this when the service connection is lost, not on a normal unbind, so the
        // cache state is reset here.
        audioActivity.cacheBound = false;

        // Reset cache state
        audioActivity.audioCacheService = null;
    }
}
