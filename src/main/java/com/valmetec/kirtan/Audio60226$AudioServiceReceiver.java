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
public class Audio60226$AudioServiceReceiver extends BroadcastReceiver {
    final Audio60226 activity;
    public Audio60226$AudioServiceReceiver(Audio60226 audio60226) {
        super();
        activity = audio60226;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Audio60226 thisActivity = activity;
        if (thisActivity.isPlayingPlaylist()) {
            if ("com.valmetec.kirtan.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.valmetec.kirtan.extra.STATE");
                intent.getIntExtra("com.valmetec.kirtan.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (thisActivity.audioService != null) {
                            thisActivity.setTrackTitle(thisActivity.audioService.getNowPlayingText());
                        }
                        thisActivity.updatePlayButtons(true);

                        // The ticker runs only while paused. Every other state stops it.
                        thisActivity.stopProgressTicker();

                        // Reset playback time indicators
                        if (thisActivity.seekBar != null) {
                            thisActivity.seekBar.setProgress(0);
                        }
                        thisActivity.setCurrentTime("0:00");

                        break;
                    case Playing:
                        thisActivity.updateSeekBar();
                        thisActivity.updatePlayButtons(true);
                        thisActivity.stopProgressTicker();
                        break;
                    case Paused:
                        thisActivity.updatePlayButtons(false);
                        thisActivity.startProgressTicker();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop may have set it to null.
                        if (thisActivity.seekBar == null) {
                            thisActivity.seekBar =
                                (SeekBar) thisActivity.findViewById(R.id.seekbar);
                        }
                        if (thisActivity.seekBar != null) {
                            thisActivity.seekBar.setProgress(0);
                        }
                        thisActivity.setCurrentTime("0:00");
                        thisActivity.updatePlayButtons(false);
                        thisActivity.stopProgressTicker();
                        // On stop the title is cleared, unless it already shows the no_track text
                        // or is null.
                        if ((thisActivity.statusText != null) &&
                            !thisActivity.statusText.equals(thisActivity.getString(R.string.no_track))) {
                            thisActivity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row shows the current state.
                BaseAdapter adapter = (BaseAdapter) thisActivity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valmetec.kirtan.broadcast.POSITION_CHANGED".equals(action)) {
                if (thisActivity.seekBar != null) {
                    final int seekPos =
                        intent.getIntExtra("com.valmetec.kirtan.extra.SEEK_POSITION", 0);
                    thisActivity.seekBar.setProgress(seekPos);
                    thisActivity.setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.valmetec.kirtan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText =
                    intent.getStringExtra("com.valmetec.kirtan.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text is cleared unless the
                // title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = thisActivity.getString(R.string.no_track);
                } else if ((thisActivity.audioService != null) &&
                           (thisActivity.audioService.getState() == PlaybackState.Stopped) &&
                           (thisActivity.statusText != null) &&
                           !thisActivity.statusText.equals(thisActivity.getString(R.string.no_track))) {
                    // Clear now playing message after playback stops
                    nowPlayingText = "";
                }

                thisActivity.setTrackTitle(nowPlayingText);
            } else if ("com.valmetec.kirtan.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.valmetec.kirtan.broadcast.ERROR".equals(action)) {
                String errMsg =
                    intent.getStringExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errMsg != null) {
                    thisActivity.setTrackTitle(errMsg);
                }
            }
        }
    }
}
