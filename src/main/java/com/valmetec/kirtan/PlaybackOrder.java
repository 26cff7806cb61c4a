/*
 * Names the two orders in which Playlist.next and previous step through the tracks.
 */
package com.valmetec.kirtan;

/**
 * Order in which a playlist plays its tracks.
 */
public enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE
}
