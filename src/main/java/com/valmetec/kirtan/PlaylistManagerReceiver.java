/*
 * Handles the playlist manager's result broadcasts on behalf of Audio60226, matching the actions
 * as literal strings. A LOADED or EXPANDED result takes the manager's current playlist, gives it
 * the activity's repeat and shuffle modes, hands it to the service, and redraws the list and
 * icons. LOADED also saves the playlist to disk, updates the seek bar and may restart the progress
 * ticker. NOT_LOADED asks the activity to expand the playlist instead, and an ERROR carrying
 * ERROR_EXPANDING hides the refresh spinner.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlist manager results to the activity. LOADED and EXPANDED both replace the playlist
 * while keeping the stored shuffle and repeat modes.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio60226 activity;

    public PlaylistManagerReceiver(Audio60226 audio60226) {
        super();
        activity = audio60226;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Stays false while the service is unbound, so the service's playlist is left alone.
        boolean playerWasActive = false;
        if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Playlist loaded
            if (activity.audioService != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                // playerWasActive is true when the service has no playlist or matches the old
                // list. Only then is the new list pushed to the service below.
                playerWasActive = (currentPlaylist == null) ||
                                   currentPlaylist.matches(activity.playlist);
            }

            // Get repeat and shuffle modes to restore after
            // loading and merging the new list
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getPlaylistMode();

            // Load the new playlist
            Playlist newList = Audio60226_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the old playlist and the UI unchanged.
            if (newList != null) {
                activity.playlist = newList;

                // Restore repeat and shuffle modes
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);

                // Hand the new playlist to the audio service
                activity.updateServicePlaylist(activity.playlist);

                // Redraw the track list
                activity.refreshList(activity.getListView());

                // Update shuffle and repeat icons
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                // Save playlist to disk
                activity.savePlaylistFile();

                // Start playing the new playlist
                if (playerWasActive) {
                    // audioService is non-null here, because playerWasActive is set only when the
                    // service exists.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }

                // The seek bar is updated whether or not the service received the new list.
                activity.updateSeekBar();

                if (activity.audioService != null) {
                    // The progress ticker restarts only when the service is bound, the activity
                    // reports it is playing the playlist, and the service state is Paused.
                    if (activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            activity.startProgressTicker();
                        }
                    }
                }
            }
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Failed to load playlist, expand it again
            activity.expandPlaylist();
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Playlist was expanded
            if (activity.audioService != null) {
                // Uses the same test as the LOADED branch: the new list reaches the service only
                // if the service had no playlist or held the one the activity was showing.
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                playerWasActive = (currentPlaylist == null) ||
                                   currentPlaylist.matches(activity.playlist);
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaybackOrder playbackOrder = activity.getPlaylistMode();
            // Unlike the LOADED branch, this one does not save the list to disk, update the seek
            // bar or restart the ticker.
            Playlist newList = Audio60226_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {

                activity.playlist = newList;

                // Restore repeat and shuffle modes
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaybackOrder(playbackOrder);

                // Hand the new playlist to the audio service
                activity.updateServicePlaylist(activity.playlist);

                // Redraw the track list
                activity.refreshList(activity.getListView());

                // Update shuffle and repeat icons
                activity.updateShuffleIcon(activity.getPlaylistMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                // Start playing the new playlist
                if (playerWasActive) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updatePlaylist();
                }
            }
            // The spinner is hidden even when no expanded list was returned.
            activity.hideRefreshSpinner();
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Playlist saved
        } else if ("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The extra holds the name of a PlaylistStatus constant.
            String status = intent.getStringExtra("com.valmetec.kirtan.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for a STATUS value that names no PlaylistStatus constant. Only
                // ERROR_EXPANDING changes the UI.
                PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                switch (statusCode) {
                    case ERROR_EXPANDING:
                        // Problem expanding playlist
                        activity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
