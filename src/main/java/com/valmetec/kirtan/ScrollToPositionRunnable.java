package com.valmetec.kirtan;

import android.widget.ScrollView;

/**
 * Simple ScrollView wrapper task.
 */
final class ScrollToPositionRunnable implements Runnable {
    final Audio60226 audioActivity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(final Audio60226 activity, final ScrollView view) {
        this.audioActivity = activity;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        // trackInfoScrollY is read when this runs, not when it is built. The horizontal offset is
        // always 0.
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
