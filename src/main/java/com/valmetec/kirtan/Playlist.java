/*
 * Holds a playlist's id, name, description, tracks, settings and extras, which fromJson and toJson
 * convert to and from JSON, plus mutable play state: the current index, play order, repeat mode
 * and playback state. next and previous move the current index through a play order that is either
 * the track order or a shuffled list of track indexes. currentPlace rebuilds that shuffled list
 * when it is missing or its size no longer matches the tracks. toJson writes none of the play
 * state, so a playlist read back from JSON starts at index -1, sequential order, repeat off and
 * stopped.
 */
package com.valmetec.kirtan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of audio items with a current track, a playback order, a repeat mode and the
 * state of the current track. Its settings hold the asset folder of its track files. The same
 * JSON form is used for the bundled playlist and the saved one.
 */
public final class Playlist {

    private final String id;
    private final String name;
    private final String description;
    private final List<AudioItem> tracks;
    private final Map<String, String> settings;
    private final JSONObject extras;
    /**
     * -1 means there is no current track; getCurrentItem then returns null, and isCurrentIndex is
     * false for every row.
     */
    private int currentIndex = -1;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    // Track indexes in shuffled play order, made when shuffling
    private List<Integer> shuffled;

    /**
     * The list, map and extras are stored by reference rather than copied, so later changes made
     * by the caller show up in this playlist.
     */
    Playlist(final String id, final String name, final String description,
             final List<AudioItem> tracks, final Map<String, String> settings,
             final JSONObject extras) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.tracks = tracks;
        this.settings = settings;
        this.extras = extras;
    }

    /**
     * Read the playlist held by a loaded playlist cache.
     */
    Playlist(final PlaylistCache cache, final Context context) {
        // cache.json must already be loaded, because fromJson reads it directly; the parsed
        // playlist's fields are then taken through the private copy constructor.
        this(fromJson(cache.json));
    }

    private Playlist(final Playlist source) {
        // The copy shares the source's track list, settings map and extras object, while its play
        // state starts at the field defaults.
        this(source.id, source.name, source.description, source.tracks, source.settings,
             source.extras);
    }

    /**
     * Missing keys give empty values: with no "tracks" array there are no tracks, optString gives
     * "" for a missing id, name or description, and missing extras become an empty object.
     */
    static Playlist fromJson(final JSONObject json) {
        List<AudioItem> tracks = new ArrayList<>();
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; (array != null) && (i < array.length()); i++) {
            tracks.add(AudioItem.fromJson(array.optJSONObject(i)));
        }
        Map<String, String> settings = new HashMap<>();
        JSONObject settingsJson = json.optJSONObject("settings");
        if (settingsJson != null) {
            for (Iterator<String> keys = settingsJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every setting is read as a string; optString turns a non-string value such as 3
                // into "3".
                settings.put(key, settingsJson.optString(key));
            }
        }
        JSONObject extras = json.optJSONObject("extras");
        return new Playlist(json.optString("id"), json.optString("name"),
                            json.optString("description"), tracks, settings,
                            (extras != null) ? extras : new JSONObject());
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : tracks) {
            array.put(item.toJson());
        }
        // A null id, name or description drops its key, because org.json's put removes the mapping
        // for a null value.
        return new JSONObject().put("id", id).put("name", name).put("description", description)
                               .put("settings", new JSONObject(settings)).put("extras", extras)
                               .put("tracks", array);
    }

    /**
     * The playlist can be expanded when the app ships tracks to add to it.
     */
    static boolean isExpandable(final Context context) {
        // The playlist counts as expandable when the Audio60226_track_files string array resource
        // has at least one entry.
        return context.getResources().getStringArray(R.array.Audio60226_track_files).length > 0;
    }

    /**
     * Nothing in the app keeps playlist state that needs checking; kept as the hook its caller
     * names.
     */
    static void checkState() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getDescription() {
        return description;
    }

    List<AudioItem> getTracks() {
        return tracks;
    }

    Map<String, String> getSettings() {
        return settings;
    }

    JSONObject getExtras() {
        return extras;
    }

    String getFolder() {
        // PlaylistBuilder.readAsset sets this to the folder of the asset path; the result is null
        // when the key is absent.
        return settings.get("folder");
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(final int index) {
        // The valid range is 0 to size-1; for example, 3 tracks accept 0, 1 and 2.
        return (index >= 0) && (index < tracks.size());
    }

    AudioItem getItem(final int index) {
        // An out-of-range index, including -1, returns null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    String getTrackUri(final int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    int indexOf(final AudioItem item) {
        // Uses AudioItem's equals and returns -1 when the item is not found.
        return tracks.indexOf(item);
    }

    int indexOfUri(final String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first track whose uri equals the given one, or -1 when none does.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(final int index) {
        // There is no range check. In sequential order an index past the end makes next wrap to
        // place 0, or stop on completion when repeat is off.
        currentIndex = index;
    }

    boolean isCurrentIndex(final int index) {
        // The -1 test keeps every row from being current before a track has been chosen.
        return (currentIndex != -1) && (currentIndex == index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    void setPlaybackOrder(final PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
    }

    /**
     * Make a new random play order for shuffle mode.
     */
    void shuffle() {
        // Fills 0 to size-1 and then permutes the list, so each index appears exactly once; for
        // example, 3 tracks give some order of 0, 1 and 2.
        shuffled = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(final RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(final PlaybackState playbackState) {
        this.playbackState = playbackState;
    }

    /**
     * Track index at a place in the play order.
     */
    private int playOrder(final int place) {
        // In shuffle mode this relies on shuffled having been built; next and previous always call
        // currentPlace first, and currentPlace builds it.
        return (playbackOrder == PlaybackOrder.SHUFFLE) ? shuffled.get(place) : place;
    }

    /**
     * Place of the current track in the play order, -1 when there is none.
     */
    private int currentPlace() {
        // Rebuilds the order when shuffle has never run or the track count has changed since, so a
        // stale order never points past the tracks.
        if ((playbackOrder == PlaybackOrder.SHUFFLE) &&
            ((shuffled == null) || (shuffled.size() != tracks.size()))) {
            shuffle();
        }
        // In shuffle mode indexOf gives -1 when there is no current track, so next starts at place
        // 0.
        return (playbackOrder == PlaybackOrder.SHUFFLE) ? shuffled.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Move to the next track in play order. At the end of a track, repeat one keeps the track and
     * repeat all wraps; with repeat off it returns false after the last track. A manual move
     * wraps.
     *
     * @return False when playback should stop
     */
    boolean next(final AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        boolean completed = (reason == AdvanceReason.TRACK_COMPLETED);
        // Repeat one on completion leaves currentIndex as it is, so the same track plays again; a
        // manual skip bypasses this and advances.
        if (completed && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        // From no current track (-1) the first place is 0. For example, in sequential order with 4
        // tracks and current index 3, place 4 wraps to 0 unless the track completed with repeat
        // off.
        int place = currentPlace() + 1;
        if (place >= tracks.size()) {
            // Only a natural completion with repeat off stops at the end; repeat all and manual
            // skips wrap to place 0.
            if (completed && (repeatMode == RepeatMode.OFF)) {
                return false;
            }
            place = 0;
        }
        // When shuffling, the place is mapped back to a track index through the shuffled list.
        currentIndex = playOrder(place);
        return true;
    }

    /**
     * Move to the previous track in play order, wrapping at the start.
     */
    boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        int place = currentPlace() - 1;
        // From place 0, or from no current track, this moves to the last place; for example, with
        // 4 tracks place 0 goes to place 3.
        currentIndex = playOrder((place < 0) ? tracks.size() - 1 : place);
        return true;
    }

    /**
     * Same playlist: the same id.
     */
    boolean matches(final Playlist other) {
        // Compares ids only, so two loads of the same playlist match even when their tracks or
        // state differ.
        return (other != null) && id.equals(other.id);
    }

    boolean containsSameTracks(final Playlist other) {
        // The size check comes first so the loop can index both lists. Tracks are compared
        // pairwise in order, so the same tracks in another order do not match.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSameTrack(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same playlist object, with its current track and state.
     */
    boolean isEqualTo(final Playlist other) {
        // Tests reference identity, which is stricter than matches (same id) and
        // containsSameTracks (same tracks in the same order).
        return this == other;
    }
}
