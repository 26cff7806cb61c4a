package com.valmetec.kirtan;

import android.content.DialogInterface;

/**
 * Listener to clean up when the track info loading dialog is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio60226 audioActivity;

    TrackInfoCancelListener(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    /**
     * Cancel the pending track info task.
     *
     * @param   dialog      DialogInterface object
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // With no pending task nothing is cleaned up here, and dialog 3 is not removed. Otherwise
        // the task is cancelled first, then the metadata state, progress bar and loading dialog
        // are reset.
        if (audioActivity.trackInfoTask != null) {
            // Cancel pending task
            audioActivity.trackInfoTask.cancel(true);

            // Reset metadata extractor
            audioActivity.resetStaticMetadata();

            // Stop progress bar if any
            audioActivity.stopProgressBar();

            // Remove fetching metadata dialog
            audioActivity.removeDialog(Audio60226.PROGRESS_GET_TRACK_INFO);
        }
    }
}
