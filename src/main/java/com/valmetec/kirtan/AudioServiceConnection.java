package com.valmetec.kirtan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Background Audio service connection instance.
 */
final class AudioServiceConnection implements ServiceConnection {
    final Audio60226 audioActivity;

    AudioServiceConnection(final Audio60226 activity) {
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
        audioActivity.audioService = (AudioService) ((ServiceBinder) service).getService();
        // Marked bound right after the reference is set, before the UI updates below.
        audioActivity.serviceBound = true;
        audioActivity.connected = true;

        // Update initial state
        audioActivity.updateSeekBar();

        audioActivity.supportInvalidateOptionsMenu();

        // Now is paused
        if (audioActivity.audioService.getState() == PlaybackState.Paused) {
            // While the service is paused, the current time blinks.
            audioActivity.startProgressTicker();
        }

        // Now sync playlist state
        if (audioActivity.playlist != null && audioActivity.audioService != null) {
            // Playlist currently held by the service
            final Playlist playlist = audioActivity.audioService.getPlaylist();

            // Service has no playlist yet
            if (playlist == null || playlist.size() == 0) {
                // Inject playlist into service
                audioActivity.audioService.setPlaylist(audioActivity.playlist);

                // Sync service's playlist state
                audioActivity.audioService.updatePlaylist();

                // Pass sound type to service
                audioActivity.audioService.setSoundType(Audio60226.getSoundType());
            }
            
            // Take over the service's playlist when it differs
            else if (!audioActivity.playlist.isEqualTo(playlist)) {
                // If the service already holds a non-empty, different playlist, the service's
                // playlist wins. If it holds none or an empty one, the activity's playlist is
                // pushed to it instead.
                audioActivity.playlist = playlist;

                // Sync service's playlist state
                audioActivity.audioService.updatePlaylist();

                // Pass sound type to service
                audioActivity.audioService.setSoundType(Audio60226.getSoundType());

                // Now set playlist in adapter
                final PlaylistAdapter adapter = (PlaylistAdapter) audioActivity.getListAdapter();

                // Update list adapter view
                if (adapter != null) {
                    // The adapter can be null before the list has been set up.
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore pending state
            if (audioActivity.restorePending) {
                // Restore runs only after the playlist sync, and only when the activity has a
                // playlist. The pending info is dropped so the restore happens once.
                audioActivity.restoreActivity();

                audioActivity.dropRestoreInfo();
            }
        }

        // Update status bar
        audioActivity.updateStatusBar();
    }

    /**
     * Dispatched on activity and service connection disruption.
     *
     * @param   className   ComponentName object containing service class name
     */
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        audioActivity.serviceBound = false;
    }
}
