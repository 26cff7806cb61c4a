/*
 * Runs a callback repeatedly through a Handler: posting tick runs the callback, and tick posts
 * itself again every 500 ms while running is true. Clearing running stops the loop after the tick
 * already posted has run. The Handler is tied to the looper of the thread that creates the ticker.
 */
package com.valmetec.kirtan;

import android.os.Handler;

/**
 * Runs a callback every interval while running. Audio60226 starts and stops it through its
 * fields.
 */
final class ProgressTicker {
    final Handler handler = new Handler();
    final Runnable callback;
    /**
     * The interval is in milliseconds, the unit postDelayed takes.
     */
    final int interval = 500;
    boolean running;

    /**
     * Runs the callback and posts itself again while the ticker is running.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            callback.run();
            // running is checked after the callback, so one more callback runs after running is
            // cleared if a tick was already posted.
            if (running) {
                handler.postDelayed(this, interval);
            }
        }
    };

    ProgressTicker(final Runnable callback) {
        this.callback = callback;
    }
}
