/*
 * Clears the activity's showingTrackInfo flag when a dialog is cancelled, so the track info dialog
 * counts as no longer shown.
 */
package com.valmetec.kirtan;

import android.content.DialogInterface;

/**
 * Dialog events listener.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener { 
    final Audio60226 audioActivity;

    DialogCancelListener(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        // The dialog argument is ignored, so cancelling any dialog wired to this listener clears
        // the flag.
        audioActivity.showingTrackInfo = false;
    }
}
