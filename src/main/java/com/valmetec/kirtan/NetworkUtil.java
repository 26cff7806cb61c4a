/*
 * Reports whether the device has a connected active network by asking the connectivity service for
 * its active network info.
 */
package com.valmetec.kirtan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /** Returns true when the device's active network is connected. */
    static boolean isConnected(final Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A null info means there is no active network, which counts as not connected.
        return info != null && info.isConnected();
    }
}
