/*
 * Carries a playlist's JSON form to and from an app-private file. The Playlist constructor
 * converts the playlist, writeTo stamps the JSON with the current time under "timestamp" and
 * writes it as UTF-8, and load reads a file back and takes the timestamp from the same key. A
 * volatile state tracks the load and lets another thread cancel it; a Playlist can then be built
 * from json.
 */
package com.valmetec.kirtan;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A playlist saved to an app-private file: the playlist's JSON form with the time it was
 * written.
 */
public final class PlaylistCache {

    volatile JobState state = JobState.PENDING;
    long timestamp;
    JSONObject json;

    PlaylistCache() {
    }

    PlaylistCache(final Playlist playlist) {
        try {
            json = playlist.toJson();
        } catch (JSONException e) {
            // json stays null in this case, so a later writeTo throws.
            state = JobState.ERROR;
        }
    }

    /**
     * A missing file throws FileNotFoundException. A file that is not a saved playlist leaves
     * the state at ERROR.
     */
    void load(final Context context, final String filename) throws IOException {
        if (isCancelled()) {
            return;
        }
        state = JobState.RUNNING;
        // A missing file throws from openFileInput before the try block, leaving the state at
        // RUNNING.
        String text = read(context.openFileInput(filename));
        try {
            json = new JSONObject(text);
            // getLong throws when the key is missing, so a file without "timestamp" ends in ERROR
            // even though json has already been set to its contents.
            timestamp = json.getLong("timestamp");
            if (!isCancelled()) {
                state = JobState.DONE;
            }
        } catch (JSONException e) {
            state = JobState.ERROR;
        }
    }

    /**
     * Read a whole stream as UTF-8 text and close it.
     */
    static String read(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream; n is the number of bytes in
            // each chunk.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally releases the stream even when read throws.
            in.close();
        }
        return out.toString("UTF-8");
    }

    void writeTo(final DataOutputStream out) throws IOException {
        if (json == null) {
            throw new IOException("No playlist to save");
        }
        try {
            timestamp = System.currentTimeMillis();
            // The timestamp is added to the playlist JSON itself, so json keeps it after the write
            // and load finds it under the same key.
            json.put("timestamp", timestamp);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writes the raw UTF-8 bytes with no length prefix, and leaves closing out to the caller.
        out.write(json.toString().getBytes("UTF-8"));
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }
}
