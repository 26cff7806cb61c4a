/*
 * Receives SetRingtoneService's result broadcasts for the activity. The two action strings match
 * that service's RINGTONE_SET and ERROR constants. Both branches are empty, so neither the URI nor
 * the MESSAGE extra is read.
 */
package com.valmetec.kirtan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives results from SetRingtoneService. Both the success and error actions are accepted, and
 * neither changes the UI.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

    final Audio60226 activity;

    public SetRingtoneReceiver(Audio60226 audio60226) {
        super();
        activity = audio60226;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.valmetec.kirtan.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Ringtone saved
        } else if ("com.valmetec.kirtan.SetRingtoneService.ERROR".equals(action)) {
            // Problem setting ringtone
        }
    }
}
