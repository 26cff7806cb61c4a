/*
 * Holds one track's title, artist, album and genre as strings that start empty, plus an initially
 * empty entries list, bound to the parser given at construction.
 */
package com.valmetec.kirtan;

import java.util.ArrayList;
import java.util.List;

/**
 * Track metadata entry.
 */
final class TrackMetadata {
    final MetadataParser owner;
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    /**
     * This is a raw List, so entries are stored as Object without type checks.
     */
    List entries = new ArrayList();

    /**
     * Constructor used by the owner.
     */
    TrackMetadata(final MetadataParser listener) {
        this.owner = listener;
    }
}
