/*
 * Keeps every entry in one HashMap keyed by url. track() is the only place that adds entries, so
 * the setters, read and the parcel creator all share one entry per url. Two encodings carry the
 * same fields in the same order: write/read for the saved file, and writeToParcel/CREATOR for
 * intents. Each reader must consume the fields exactly as its writer wrote them. Entry order
 * follows HashMap iteration, so it is not stable between saves.
 */
package com.valmetec.kirtan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * AudioCache kept in a map from url to CacheItem. Setting a value for an untracked url adds its
 * entry. The listener is told when a status really changes. Only the entries are parceled and
 * saved; the listener is not.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder of the cached files, shared by all maps; set by CacheChangeListener. */
    static String cacheFolder = "";

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /** Returns the url's entry, adding it when the url is not tracked. */
    private CacheItem track(final String url) {
        // A url set twice, for example by setPath and then setAvailable, reaches the same
        // CacheItem, so fields set earlier are kept.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    private void changeStatus(final CacheItem item, final CacheStatus status) {
        // Setting the same status twice notifies once. The item is updated before the listener
        // runs, so a listener that reads getStatus sees the new value.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(item.url, status);
            }
        }
    }

    @Override
    public CacheItem getItem(final String url) {
        CacheItem item = items.get(url);
        // An untracked url yields CacheItem.empty() rather than null, and no entry is added, so
        // the read methods that go through getItem never create entries.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cacheFolder;
    }

    @Override
    public void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String url, final int percentage) {
        // A progress change alone does not notify the listener.
        track(url).progress = percentage;
    }

    @Override
    public void setProgressStatus(final String url, final int percentage, final CacheStatus status) {
        CacheItem item = track(url);
        // Progress is stored before the status change, so a listener called from changeStatus sees
        // the new percentage.
        item.progress = percentage;
        changeStatus(item, status);
    }

    @Override
    public void setStatus(final String url, final CacheStatus status) {
        changeStatus(track(url), status);
    }

    @Override
    public void setPath(final String url, final String path) {
        track(url).path = path;
    }

    @Override
    public void setAvailable(final String url, final boolean available) {
        track(url).available = available;
    }

    @Override
    public boolean isTracked(final String url) {
        // True even for an entry whose file is not available; hasFile checks that.
        return items.containsKey(url);
    }

    @Override
    public boolean hasFile(final String url) {
        return getItem(url).isAvailable();
    }

    @Override
    public CacheStatus getStatus(final String url) {
        return getItem(url).getStatus();
    }

    @Override
    public String getPath(final String url) {
        return getItem(url).getPath();
    }

    /** Returns a name-based UUID of the url plus the extension of the url's last path segment. */
    @Override
    public String getFileName(final String url) {
        // Uri.getLastPathSegment returns null for a url with no path, and then the name gets no
        // extension.
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Example: a url ending in /songs/track.mp3 gives the url's UUID plus ".mp3", one ending
        // in /archive.tar.gz gives ".gz", and a last segment with no dot gives the bare UUID. The
        // UUID is derived from the url's bytes, so the same url always yields the same name.
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8))
                + (dot >= 0 ? segment.substring(dot) : "");
    }

    @Override
    public String createPath(final String url) {
        return getCachePath() + "/" + getFileName(url);
    }

    /** Writes the entry count, then per entry url, path, status name, progress and available. */
    void write(final DataOutputStream out) throws IOException {
        // The count comes first so that read knows how many entries follow.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.available);
        }
    }

    /** Reads a map written by write. */
    static AudioCacheMap read(final DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less reads no entries. A url repeated in the stream reuses its entry
        // through track, so the later fields win.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.track(in.readUTF());
            item.path = in.readUTF();
            // valueOf throws IllegalArgumentException for a name not in CacheStatus, which
            // AudioCacheLoader reports as an error.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.available = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.url);
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            // The boolean is written as the int 1 or 0, and createFromParcel reads any non-zero
            // value as true.
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                // Entries are built through track, the same way read builds them, and the new map
                // has no listener.
                CacheItem item = map.track(source.readString());
                item.path = source.readString();
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.available = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
