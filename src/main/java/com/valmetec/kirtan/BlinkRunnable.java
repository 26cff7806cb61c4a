package com.valmetec.kirtan;

import android.view.View;

/**
 * Runnable to toggle blink button visibility.
 */
final class BlinkRunnable implements Runnable {
    final Audio60226 audioActivity;

    BlinkRunnable(final Audio60226 activity) {
        this.audioActivity = activity;
    }

    /**
     * Toggle blinking effect by alternating view
     * between visible and invisible states.
     *
     */
    @Override
    public final void run() {
        // Only when the view exists
        if (audioActivity.timeCurrent != null) {
            // Add visibility flipping logic
            if (audioActivity.blinkVisible) {
                // The flag holds the state to show on this run and then flips, so successive runs
                // alternate between visible and invisible. Rescheduling is left to whoever posts
                // this runnable.
                audioActivity.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                audioActivity.timeCurrent.setVisibility(View.INVISIBLE);
            }

            // Toggle visibility state
            audioActivity.blinkVisible = !audioActivity.blinkVisible;
        }
    }
}
