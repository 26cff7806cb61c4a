package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that holds the hosting activity. onReceive reads the reference and changes nothing.
 */
public class Audio60226$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Reference to hosting activity
     */
    Audio60226 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Audio60226 thisActivity = activity;
    }
}
