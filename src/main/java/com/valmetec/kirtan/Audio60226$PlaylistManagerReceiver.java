package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. LOADED and EXPANDED both replace the playlist
 * while keeping the stored shuffle and repeat modes.
 */
public class Audio60226$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio60226 activity;

    public Audio60226$PlaylistManagerReceiver(Audio60226 audio60226) {
        super();
        activity = audio60226;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Audio60226 thisActivity = activity;
        boolean playerWasActive = false;
        if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Playlist loaded
            if (thisActivity.audioService != null) {
                Playlist currentPlaylist = thisActivity.audioService.getPlaylist();
                // playerWasActive is true when the service has no playlist or matches the old
                // list. Only then is the new list pushed to the service below.
                playerWasActive = (currentPlaylist == null) ||
                                   currentPlaylist.matches(thisActivity.playlist);
            }

            // Get repeat and shuffle modes to restore after
            // loading and merging the new list
            RepeatMode repeatMode = thisActivity.getRepeatMode();
            PlaybackOrder playbackOrder = thisActivity.getPlaylistMode();

            // Load the new playlist
            Playlist newList = Audio60226_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                thisActivity.playlist = newList;

                // Restore repeat and shuffle modes
                thisActivity.playlist.setRepeatMode(repeatMode);
                thisActivity.playlist.setPlaybackOrder(playbackOrder);

                // Hand the new playlist to the audio service
                thisActivity.updateServicePlaylist(thisActivity.playlist);

                // Redraw the track list
                thisActivity.refreshList(thisActivity.getListView());

                // Update shuffle and repeat icons
                thisActivity.updateShuffleIcon(thisActivity.getPlaylistMode());
                thisActivity.updateRepeatIcon(thisActivity.getRepeatMode());

                // Save playlist to disk
                thisActivity.savePlaylistFile();

                // Start playing the new playlist
                if (playerWasActive) {
                    // audioService is non-null here, because playerWasActive is set only when the
                    // service exists.
                    thisActivity.audioService.setPlaylist(thisActivity.playlist);
                    thisActivity.audioService.updatePlaylist();
                }

                thisActivity.updateSeekBar();

                if (thisActivity.audioService != null) {
                    if (thisActivity.isPlayingPlaylist()) {
                        if (thisActivity.audioService.getState() == PlaybackState.Paused) {
                            thisActivity.startProgressTicker();
                        }
                    }
                }
            }
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Failed to load playlist, expand it again
            thisActivity.expandPlaylist();
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Playlist was expanded
            if (thisActivity.audioService != null) {
                Playlist currentPlaylist = thisActivity.audioService.getPlaylist();
                playerWasActive = (currentPlaylist == null) ||
                                   currentPlaylist.matches(thisActivity.playlist);
            }
            RepeatMode repeatMode = thisActivity.getRepeatMode();
            PlaybackOrder playbackOrder = thisActivity.getPlaylistMode();
            Playlist newList = Audio60226_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {

                thisActivity.playlist = newList;

                // Restore repeat and shuffle modes
                thisActivity.playlist.setRepeatMode(repeatMode);
                thisActivity.playlist.setPlaybackOrder(playbackOrder);

                // Hand the new playlist to the audio service
                thisActivity.updateServicePlaylist(thisActivity.playlist);

                // Redraw the track list
                thisActivity.refreshList(thisActivity.getListView());

                // Update shuffle and repeat icons
                thisActivity.updateShuffleIcon(thisActivity.getPlaylistMode());
                thisActivity.updateRepeatIcon(thisActivity.getRepeatMode());

                // Start playing the new playlist
                if (playerWasActive) {
                    thisActivity.audioService.setPlaylist(thisActivity.playlist);
                    thisActivity.audioService.updatePlaylist();
                }
            }
            // The spinner is hidden even when no expanded list was returned.
            thisActivity.hideRefreshSpinner();
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Playlist saved
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.valmetec.kirtan.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for a STATUS value that names no PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI.
                PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                switch (statusCode) {
                    case ERROR_EXPANDING:
                        // Problem expanding playlist
                        thisActivity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
