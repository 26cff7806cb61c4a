/*
 * Collects a playlist's inputs through chained with-methods and creates the playlist in build.
 * When a path is set, build parses a bundled asset JSON file; otherwise it uses the id, name,
 * description, tracks, settings and extras it was given. Either way the builder's play order and
 * repeat mode are applied afterwards. A volatile state moves from PENDING to RUNNING to DONE or
 * ERROR, and cancel may set CANCELLED from another thread at any time, after which build returns
 * null.
 */
package com.valmetec.kirtan;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a playlist, either from a bundled asset playlist file (with a context and a path) or
 * from an id and a name plus tracks, settings and extras. A build can be cancelled from another
 * thread.
 */
public final class PlaylistBuilder {

    /**
     * The context is needed only when a path is set; the id-and-name constructor leaves it null,
     * so withContext must come before build in that case.
     */
    private Context context;
    private String path;
    private LoadPolicy loadPolicy;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;
    private String id;
    private String name;
    private String description = "";
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    private JSONObject extras = new JSONObject();
    /**
     * The field is volatile so that a cancel made on another thread is seen by build's checks.
     */
    private volatile JobState state = JobState.PENDING;

    PlaylistBuilder(final Context context) {
        this.context = context;
    }

    PlaylistBuilder(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    PlaylistBuilder withPath(final String path) {
        this.path = path;
        return this;
    }

    PlaylistBuilder withContext(final Context context) {
        this.context = context;
        return this;
    }

    PlaylistBuilder withLoadPolicy(final LoadPolicy loadPolicy) {
        this.loadPolicy = loadPolicy;
        return this;
    }

    PlaylistBuilder withPlaybackOrder(final PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
        return this;
    }

    PlaylistBuilder withRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    PlaylistBuilder withOwner(final String owner) {
        this.owner = owner;
        return this;
    }

    PlaylistBuilder withDescription(final String description) {
        this.description = description;
        return this;
    }

    PlaylistBuilder with(final List<AudioItem> tracks) {
        // Appends to the builder's own list, so repeated calls add up.
        this.tracks.addAll(tracks);
        return this;
    }

    PlaylistBuilder with(final Map<String, String> settings) {
        // Merges into the builder's map; for a repeated key the later value wins.
        this.settings.putAll(settings);
        return this;
    }

    PlaylistBuilder with(final JSONObject extras) {
        // Replaces the extras, unlike the track and settings methods, which add to what is already
        // there.
        this.extras = extras;
        return this;
    }

    /**
     * Add tracks given as parallel arrays of files, titles, descriptions and track types.
     */
    PlaylistBuilder addTracks(final String[] files, final String[] titles,
                              final String[] descriptions, final String[] types) {
        // The four arrays are read at the same index, so titles, descriptions and types must each
        // be at least as long as files; for example, 3 files with 2 titles throws
        // ArrayIndexOutOfBoundsException at i 2.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
                                     AudioItem.Type.fromName(types[i])));
        }
        return this;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    void cancel() {
        state = JobState.CANCELLED;
    }

    /**
     * @return The playlist, or null when the asset playlist cannot be read or the build was
     *         cancelled
     */
    Playlist build() {
        // A build cancelled before it starts does no work and stays CANCELLED.
        if (isCancelled()) {
            return null;
        }
        state = JobState.RUNNING;
        Playlist playlist;
        // The path takes precedence, and on the asset path any id, name, tracks, settings and
        // extras given to the builder are not used.
        if (path != null) {
            playlist = readAsset();
        } else {
            // The builder's own list and map are passed without copying, so later calls to with or
            // addTracks change the built playlist.
            playlist = new Playlist(id, name, description, tracks, settings, extras);
        }
        if (playlist != null) {
            playlist.setPlaybackOrder(playbackOrder);
            playlist.setRepeatMode(repeatMode);
        }
        // A cancel made during the build is not overwritten by DONE or ERROR.
        if (!isCancelled()) {
            state = (playlist != null) ? JobState.DONE : JobState.ERROR;
        }
        // Checked again so that a cancel arriving after the state update still yields null.
        return isCancelled() ? null : playlist;
    }

    /**
     * The tracks of a bundled playlist sit in the asset folder of its file.
     */
    private Playlist readAsset() {
        try {
            Playlist playlist = Playlist.fromJson(
                new JSONObject(PlaylistCache.read(context.getAssets().open(path))));
            int slash = path.lastIndexOf('/');
            // The folder is the path up to its last slash; for example, "lists/main.json" gives
            // "lists". This replaces any folder the JSON settings held.
            playlist.getSettings().put("folder", (slash == -1) ? "" : path.substring(0, slash));
            return playlist;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
