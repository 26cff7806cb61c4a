/*
 * Lists the player states, from which PlaylistAdapter picks each row's icon.
 */
package com.valmetec.kirtan;

/**
 * State of the audio player, broadcast by name.
 */
public enum PlaybackState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
