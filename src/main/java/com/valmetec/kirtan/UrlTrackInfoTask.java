/*
 * Reads a remote track's tags off the main thread and passes them to a listener on the main
 * thread. doInBackground points a MediaMetadataRetriever at the address and reuses
 * MetadataExtractTask.buildResult for the keys and MetadataExtractTask.release for cleanup, so
 * both tasks yield results of the same shape. A failed read yields MediaMetadataResult.empty()
 * instead of null, and a cancelled task drops its listener and delivers nothing.
 */
package com.valmetec.kirtan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Metadata extraction task for tracks at a URL. It reads the same keys as
 * MetadataExtractTask and returns a MediaMetadataResult object.
 */
public final class UrlTrackInfoTask extends AsyncTask<String, Void, MediaMetadataResult> implements MetadataCallback {
    /**
     * Result callback, cleared on cancellation.
     */
    private MetadataResultListener callback = null;

    /**
     * Construct a new UrlTrackInfoTask instance.
     *
     * @param   callback        MetadataResultListener callback object
     */
    public UrlTrackInfoTask(final MetadataResultListener callback) {
        this.callback = callback;
    }

    /**
     * Task's worker method.
     * Retrieve the metadata of the track at params[0].
     *
     * @param   params      array of track addresses
     *
     * @return  MediaMetadataResult object or MediaMetadataResult.empty() on failure
     */
    @Override
    protected final MediaMetadataResult doInBackground(final String... params) {
        //Retriever used to read the stream metadata
        final MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        // The finally block releases the retriever on every path, including the return with a
        // result.
        try {
            // Only the first address is read; the map form of setDataSource is the one used for
            // network addresses, and here it sends no extra headers.
            metadata.setDataSource(params[0], new HashMap<String, String>());
            return MetadataExtractTask.buildResult(metadata);
        } catch (final RuntimeException exception) {
            //Do possible failure indication
            exception.printStackTrace();
        } finally {
            //Release MediaMetadataRetriever resource
            MetadataExtractTask.release(metadata);
        }
        // Reached only when setDataSource or buildResult threw.
        return MediaMetadataResult.empty();
    }

    /**
     * Dispatched on task cancellation.
     */
    @Override
    protected final void onCancelled() {
        //Clear callback
        callback = null;
    }

    /**
     * Dispatched on task completion.
     * Entry point to notify callbacks.
     *
     * @param   metadata    MediaMetadataResult object
     */
    @Override
    protected final void onPostExecute(final MediaMetadataResult metadata) {
        //Check if task wasn't cancelled
        if (!isCancelled() && callback != null) {
            //Pass result to the callback
            callback.onMetadataResult(metadata);
        }
    }
}
