/*
 * Names the player kinds; PodcastPreferences always returns STREAM, the only one.
 */
package com.valmetec.kirtan;

/**
 * Kind of player used for playback.
 */
public enum PlayerType {
    STREAM
}
