package com.valmetec.kirtan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /** Returns true when any network interface other than loopback is up. */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface list means no connection
        }
        return false;
    }
}
