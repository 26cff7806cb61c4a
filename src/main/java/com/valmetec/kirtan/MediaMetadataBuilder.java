/*
 * Collects six metadata strings through chained setters and turns them into an immutable
 * MediaMetadataResult with build.
 */
package com.valmetec.kirtan;

/**
 * Builder of MediaMetadataResult objects.
 */
final class MediaMetadataBuilder {
    /**
     * Every field starts empty, so build gives empty strings for anything never set; a setter
     * given null stores null.
     */
    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";
    private String duration = "";
    private String genre = "";

    MediaMetadataBuilder setTitle(final String value) {
        // Each setter returns this so calls can be chained, and a later call for the same field
        // replaces the earlier value.
        title = value;
        return this;
    }

    MediaMetadataBuilder setArtist(final String value) {
        artist = value;
        return this;
    }

    MediaMetadataBuilder setAlbum(final String value) {
        album = value;
        return this;
    }

    MediaMetadataBuilder setYear(final String value) {
        year = value;
        return this;
    }

    MediaMetadataBuilder setDuration(final String value) {
        duration = value;
        return this;
    }

    MediaMetadataBuilder setGenre(final String value) {
        genre = value;
        return this;
    }

    /**
     * Build the result from the values set.
     *
     * @return  MediaMetadataResult object
     */
    MediaMetadataResult build() {
        // Each call makes a new result from the current values, and the builder can be used again
        // afterwards.
        return new MediaMetadataResult(title, artist, album, year, duration, genre);
    }
}
