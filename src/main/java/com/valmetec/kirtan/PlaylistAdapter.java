/*
 * Feeds a playlist's tracks to a list view. getCount and getItem read the playlist, and getView
 * fills a recycled or newly inflated row with the track's title and, for the current track only,
 * an icon chosen from the playlist's playback state. setPlaylist swaps the list and notifies the
 * view so it redraws.
 */
package com.valmetec.kirtan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter showing a playlist's tracks, with the current track marked by its playback state.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Audio60226 activity;
    private Playlist playlist;

    public PlaylistAdapter(final Audio60226 activity, final Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    /**
     * Replace the playlist and refresh the list.
     *
     * @param   playlist        Playlist to show, may be null
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist counts as zero rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(final int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View row = convertView;
        // A row is inflated only when there is no recycled one. A recycled row keeps its old icon
        // and visibility, so both are set again on every call.
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.audio_list_row, parent, false);
        }

        final AudioItem item = playlist.getItem(position);
        final TextView title = (TextView) row.findViewById(R.id.row_title);
        // A missing item shows an empty title.
        title.setText(item != null ? item.getTitle() : "");

        // Only the current track shows a state icon; other rows keep the space empty
        final ImageView state = (ImageView) row.findViewById(R.id.row_state);
        if (playlist.isCurrentIndex(position)) {
            final PlaybackState playbackState = playlist.getPlaybackState();
            // Preparing shows the play icon as well, so a track shows as playing as soon as it
            // starts loading.
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                state.setImageResource(android.R.drawable.ic_media_play);
            } else if (playbackState == PlaybackState.Paused) {
                state.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                // Any other state, such as Stopped, shows the presence dot.
                state.setImageResource(android.R.drawable.presence_online);
            }
            state.setVisibility(View.VISIBLE);
        } else {
            state.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
