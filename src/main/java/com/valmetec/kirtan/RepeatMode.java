package com.valmetec.kirtan;

/**
 * What happens when a track or the playlist ends.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
