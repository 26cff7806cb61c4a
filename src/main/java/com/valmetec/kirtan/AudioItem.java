/*
 * Holds one fixed track identity (uri, title, description, type) plus artist, album and year,
 * which only the JSON and parcel readers set. There are two encodings: toJson/fromJson write the
 * type by its short fileName, while the parcel writes the enum constant name, so the two are not
 * interchangeable. isSameTrack compares only uris, and AudioService uses it to decide whether PLAY
 * resumes the paused track.
 */
package com.valmetec.kirtan;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file in the playlist folder, a track at a URL or a live
 * stream. It travels in intents and saved state as a Parcelable.
 */
public final class AudioItem implements Parcelable {

    /**
     * Kind of track, written by its name in playlist files and the track type arrays.
     */
    public enum Type {
        ASSET("asset"),
        URL("url"),
        LIVE_STREAM("live");

        /**
         * The short name used in JSON, which differs from the constant name; for example,
         * LIVE_STREAM is written as "live".
         */
        final String fileName;

        Type(final String fileName) {
            this.fileName = fileName;
        }

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown names are taken as URL tracks.
         */
        static Type fromName(final String name) {
            // A missing "type" key reads as an empty string from optString, which matches no type
            // and so becomes URL.
            for (Type type : values()) {
                if (type.fileName.equals(name)) {
                    return type;
                }
            }
            return URL;
        }
    }

    private final String uri;
    private final String title;
    private final String description;
    private final Type type;
    /**
     * These default to empty strings for items built by the constructor, which sets no artist,
     * album or year.
     */
    private String artist = "";
    private String album = "";
    private String year = "";

    AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    /**
     * The item's description, shown as its name.
     */
    String getName() {
        // Returns the description field, not the title.
        return description;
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

    Type getType() {
        return type;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only tracks at a URL can be downloaded into the audio cache.
     */
    boolean isCacheable() {
        // Live streams are excluded along with assets.
        return type == Type.URL;
    }

    /**
     * An asset's file name means nothing outside the app, so only addresses are shared.
     */
    boolean shouldShareUri() {
        return type != Type.ASSET;
    }

    static boolean isSameTrack(final AudioItem first, final AudioItem second) {
        // Null on either side is never the same track. Title, type and the other fields are
        // ignored, so any two items with one uri match.
        return (first != null) && (second != null) && first.uri.equals(second.uri);
    }

    /**
     * Read a track from its playlist file form.
     */
    static AudioItem fromJson(final JSONObject json) {
        // optString turns any missing key into an empty string, so a sparse entry still builds an
        // item.
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                                       json.optString("description"),
                                       Type.fromName(json.optString("type")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    JSONObject toJson() throws JSONException {
        // The keys match the ones fromJson reads, so an item written here reads back with the same
        // fields.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                               .put("type", type.fileName).put("artist", artist)
                               .put("album", album).put("year", year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The constant name is written rather than fileName so that createFromParcel can use
        // valueOf; a fileName such as "live" would make valueOf throw.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel source) {
            // Java evaluates arguments left to right, so the three readString calls take uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(source.readString(), source.readString(),
                                           source.readString(), Type.valueOf(source.readString()));
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
