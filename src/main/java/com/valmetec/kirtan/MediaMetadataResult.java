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
    private final String genre;
    private final String entries;
    private final String owner;

    MediaMetadataResult(final String title, final String artist, final String album, final String genre, final String entries, final String owner) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.entries = entries;
        this.owner = owner;
    }

    /**
     * Get the shared empty result.
     *
     * @return  MediaMetadataResult with empty values
     */
    static MediaMetadataResult empty() {
        return EMPTY;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getGenre() {
        return genre;
    }
}
