/*
 * Immutable value holding six strings read from a track; of these, only artist, album and year
 * have getters.
 */
package com.valmetec.kirtan;

/**
 * Metadata read from an audio track.
 */
final class MediaMetadataResult {
    /**
     * Shared result used when no metadata could be read.
     */
    private static final MediaMetadataResult EMPTY = new MediaMetadataResult("", "", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    /**
     * Arguments are stored as given, in the same order in which MediaMetadataBuilder passes its
     * fields.
     */
    MediaMetadataResult(final String title, final String artist, final String album, final String year, final String duration, final String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * Get the shared empty result.
     *
     * @return  MediaMetadataResult with empty values
     */
    static MediaMetadataResult empty() {
        // Always the same instance, and it never changes because every field is final.
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
