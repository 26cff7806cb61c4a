/*
 * Clears the activity's showingTrackInfo flag when any dialog button is clicked, marking the track
 * info dialog as closed.
 */
package com.valmetec.kirtan;

import android.content.DialogInterface;

/**
 * Dialog events listener.
 */
final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio60226 audioActivity;

    DialogClickListener(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Neither dialog nor which is checked, so every button has the same effect.
        audioActivity.showingTrackInfo = false;
    }
}
