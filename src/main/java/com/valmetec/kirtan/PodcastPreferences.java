/*
 * Supplies the player type, which is always STREAM because only one kind is defined.
 */
package com.valmetec.kirtan;

import android.content.Context;

/**
 * Player preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * @param context Context
     * @return The preferred player type; STREAM is the only type
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
