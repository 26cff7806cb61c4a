/*
 * Mirrors AudioService broadcasts onto the Audio60226 screen: state changes, seek positions,
 * now-playing text and errors each update the title, play buttons, seek bar, elapsed time and
 * progress ticker through the activity's own methods and fields. The receiver keeps no state of
 * its own. It reads and writes the activity's seekBar, statusText and audioService directly, so
 * each use checks for null first, since those fields are null while the activity is unbound or its
 * views are gone.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the controls from AudioService broadcasts. Every action is ignored unless the service is
 * on this activity's playlist.
 */
public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose views and fields every branch updates; set once in the constructor.
     */
    final Audio60226 activity;
    public AudioServiceReceiver(Audio60226 audio60226) {
        super();
        activity = audio60226;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action picks one branch; an action matching none of them changes nothing.
        final String action = intent.getAction();
        if (activity.isPlayingPlaylist()) {
            if ("com.valmetec.kirtan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.valmetec.kirtan.extra.STATE");
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch (PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title comes from the bound service, the buttons
                    // get the playing look, and the position and time go back to the start.
                    case Preparing:
                        // The service reference is null until the activity binds, so the title is
                        // only taken from it while bound.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayButtons(true);

                        // The ticker runs only while paused. Every other state stops it.
                        activity.stopProgressTicker();

                        // Reset playback time indicators
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");

                        break;
                    case Playing:
                        // The seek bar is brought in line with the service before the play buttons
                        // change.
                        activity.updateSeekBar();
                        activity.updatePlayButtons(true);
                        activity.stopProgressTicker();
                        break;
                    case Paused:
                        // Paused passes false, as Stopped does, while Preparing and Playing pass
                        // true.
                        activity.updatePlayButtons(false);
                        activity.startProgressTicker();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop may have set it to null.
                        if (activity.seekBar == null) {
                            // findViewById returns null when the view is not in the current
                            // layout, which the next check covers.
                            activity.seekBar =
                                (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayButtons(false);
                        activity.stopProgressTicker();
                        // On stop the title is cleared, unless it already shows the no_track text
                        // or is null.
                        if ((activity.statusText != null) &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Any other constant changes no control but still reaches the row redraw
                    // below.
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the current state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmetec.kirtan.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while there is no seek bar; a missing SEEK_POSITION
                // extra counts as 0.
                if (activity.seekBar != null) {
                    final int seekPos =
                        intent.getIntExtra("com.valmetec.kirtan.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPos);
                    // The same position sets both the bar and the elapsed-time text, so the two
                    // stay in step.
                    activity.setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.valmetec.kirtan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText =
                    intent.getStringExtra("com.valmetec.kirtan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text is cleared unless the
                // title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // A null or empty extra gives the no_track string whatever the service state
                    // is.
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if ((activity.audioService != null) &&
                           (activity.audioService.getState() == PlaybackState.Stopped) &&
                           (activity.statusText != null) &&
                           !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // Clear now playing message after playback stops
                    nowPlayingText = "";
                }

                // Every branch above ends here, so each NOW_PLAYING_TEXT_CHANGED broadcast sets
                // the title exactly once.
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.valmetec.kirtan.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valmetec.kirtan.broadcast.ERROR".equals(action)) {
                String errMsg =
                    intent.getStringExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errMsg != null) {
                    // The error text replaces the track title and stays until a later broadcast
                    // sets the title again.
                    activity.setTrackTitle(errMsg);
                }
            }
        }
    }
}
