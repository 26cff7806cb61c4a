package com.valmetec.kirtan;

/*
 * Simple runnable to update playback progress bar.
 */
final class ProgressUpdateRunnable implements Runnable {
    final Audio60226 audioActivity;

    ProgressUpdateRunnable(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    /**
     * Perform scheduled dispatch progress update.
     *
     */
    @Override
    public final void run() {
        // Update playback info if service is started
        if (audioActivity.audioService != null) {
            // Seekbar updater
            if (audioActivity.seekBar != null) {
                // Get current stream position
                final int position = audioActivity.audioService.getPosition();

                // Update seek bar progress
                if (position != -1) {
                    // Update activity progress bar
                    audioActivity.seekBar.setProgress(position);

                    // Update playback time label
                    audioActivity.setCurrentTime(TimeFormat.format(position));
                } else {
                    // Update activity progress bar
                    audioActivity.seekBar.setProgress(position);

                    // Set zero playback time label
                    audioActivity.setCurrentTime("0:00");
                }

                // Poll for changes if playing
                if (audioActivity.audioService.isPlaying()) {
                    // Reposts seekBarUpdater every 1000 ms only while playing, so polling stops
                    // when playback stops. A position of -1 is passed to the bar as is, and the
                    // label then reads "0:00".
                    audioActivity.seekBar.postDelayed(audioActivity.seekBarUpdater, 1000);
                }
            } else {
                // With no progress bar, only the menu is refreshed.
                audioActivity.supportInvalidateOptionsMenu();
            }
        }
    }
}
