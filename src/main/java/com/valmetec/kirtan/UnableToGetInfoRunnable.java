package com.valmetec.kirtan;

import android.widget.Toast;

/**
 * Task to show Toast message on track info fetch error.
 */
final class UnableToGetInfoRunnable implements Runnable {
    final Audio60226 audioActivity;

    UnableToGetInfoRunnable(final Audio60226 activity) {
        // The activity is used both to remove loading dialog 3 and as the Toast context.
        this.audioActivity = activity;
    }

    /**
     * Show the Toast on info gathering error.
     *
     */
    @Override
    public final void run() {
        // Remove dialog
        audioActivity.removeDialog(Audio60226.PROGRESS_GET_TRACK_INFO);
        audioActivity.stopProgressBar();

        // Inform about failure
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
