package com.valmetec.kirtan;

/**
 * Receiver of the metadata read by a track info task.
 */
interface MetadataResultListener {
    /**
     * Dispatched when the metadata of a track is read.
     *
     * @param   result      MediaMetadataResult object
     */
    void onMetadataResult(MediaMetadataResult result);
}
