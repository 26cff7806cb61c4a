package com.valmetec.kirtan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Audio item metadata extraction task. When executed, it
 * extract audio track metadata with MediaMetadataRetriever
 * object and returns a MediaMetadataResult object.
 */
public final class MetadataExtractTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadataResult> implements MetadataCallback {
    /**
     * Result callback.
     */
    private MetadataResultListener callback = null;

    /**
     * Construct a new MetadataExtractTask instance.
     *
     * @param   callback        MetadataResultListener callback object
     */
    public MetadataExtractTask(final MetadataResultListener callback) {
        // The callback may be null; onPostExecute checks it, and onCancelled clears it so a
        // cancelled task never reports.
        this.callback = callback;
    }

    /**
     * Retrieve stream metadata and return as a MediaMetadataResult object.
     *
     * @param   params      array of AssetFileDescriptor containing stream to extract
     *
     * @return  MediaMetadataResult object or MediaMetadataResult.empty() on failure
     */
    private static MediaMetadataResult extractMetadata(final AssetFileDescriptor... params) {
        //Retriever used to read the stream metadata
        final MediaMetadataRetriever metadata = new MediaMetadataRetriever();

        //Check for a file descriptor
        if (params[0] != null) {
            //Retrieve metadata
            try {
                // Only params[0] is used and further descriptors are ignored. An empty array
                // throws before this point, and a null first element yields empty().
                final AssetFileDescriptor stream = params[0];

                // The offset and length limit reading to this asset's range within its file. The
                // result is built before finally releases the retriever, and any failure falls
                // through to MediaMetadataResult.empty(). The artist falls back to the album
                // artist when absent.
                metadata.setDataSource(stream.getFileDescriptor(), stream.getStartOffset(), stream.getLength());

                //Build result from the extracted keys
                return buildResult(metadata);
            } catch (final IllegalArgumentException exception) {
                //Do possible failure indication
                exception.printStackTrace();
            } catch (final RuntimeException exception) {
                //Do possible failure indication
                exception.printStackTrace();
            } finally {
                //Release MediaMetadataRetriever resource
                release(metadata);
            }
        }

        //Return empty MediaMetadataResult object
        return MediaMetadataResult.empty();
    }

    /**
     * Build a MediaMetadataResult from the keys of a retriever whose data source is set.
     *
     * @param   metadata    MediaMetadataRetriever object
     *
     * @return  MediaMetadataResult object
     */
    static MediaMetadataResult buildResult(final MediaMetadataRetriever metadata) {
        return new MediaMetadataBuilder().setTitle(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
            .setArtist(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
            .setAlbum(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).setYear(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
            .setDuration(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
            .setGenre(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
    }

    /**
     * Release a MediaMetadataRetriever resource.
     *
     * @param   metadata    MediaMetadataRetriever object
     */
    static void release(final MediaMetadataRetriever metadata) {
        try {
            metadata.release();
        } catch (final IOException exception) {
            //Do possible failure indication
            exception.printStackTrace();
        }
    }

    /**
     * Task's worker method.
     * Retrieve fetch streams metadata.
     *
     * @param   params      array of AssetFileDescriptor containing stream to extract
     *
     * @return  MediaMetadataResult object or MediaMetadataResult.empty() on failure
     */
    @Override
    protected final MediaMetadataResult doInBackground(final AssetFileDescriptor... params) {
        //Return audio metadata
        return extractMetadata(params);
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
        if (!isCancelled()) {
            //Now process metadata
            if (callback != null) {
                //Pass result to the callback
                callback.onMetadataResult(metadata);
            }
        }
    }
}
