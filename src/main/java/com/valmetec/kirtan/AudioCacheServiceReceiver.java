/*
 * Holds an Audio60226 reference in a package-visible field for other code to set; receiving a
 * broadcast does nothing with it.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that holds the hosting activity. onReceive changes nothing.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Reference to hosting activity
     */
    Audio60226 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
