/*
 * Tells the playlist whether a user or a track's completion moved it.
 */
package com.valmetec.kirtan;

/**
 * Why a playlist moves on to another track.
 */
public enum AdvanceReason {
    MANUAL,
    TRACK_COMPLETED
}
