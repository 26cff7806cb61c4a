/*
 * Sends the user's seek bar drags to the audio service as a new position and updates the current
 * time label to match.
 */
package com.valmetec.kirtan;

import android.widget.SeekBar;

/**
 * Seeks the playing track when the user drags the activity's seek bar.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio60226 activity;

    SeekBarListener(final Audio60226 activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress set from code has fromUser false, so the bar's own playback updates do not seek
        // the track.
        if (fromUser && (activity.audioService != null)) {
            activity.audioService.setPosition(progress);
            // The same progress value goes to setPosition and to TimeFormat, so the bar uses the
            // units of the service's position.
            activity.setCurrentTime(TimeFormat.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
