package com.valmetec.kirtan;

/**
 * AudioItem MediaMetadata callback shim.
 */
final class MediaMetadataCallbackListener implements MetadataResultListener {
    final Audio60226 audioActivity;
    final AudioItem audioItem;

    MediaMetadataCallbackListener(final Audio60226 activity, final AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    /**
     * A null result blanks album, genre and entries, while a non-null result, including empty(),
     * copies its values. The ICY stats are always blanked.
     */
    @Override
    public final void onMetadataResult(final MediaMetadataResult result) {
        // Remove dialog
        audioActivity.removeDialog(3);

        // Loading dialog 3 is removed and the progress bar stopped before any field changes.
        audioActivity.stopProgressBar();

        // Assign simple playlist summary
        audioActivity.trackSummary = audioItem.getName();

        // Handle MMR failure
        if (result != null) {
            audioActivity.albumName = result.getAlbum();
            audioActivity.genreName = result.getGenre();
            audioActivity.entriesName = result.getEntries();
        } else {
            // No metadata
            audioActivity.albumName = "";
            audioActivity.genreName = "";
            audioActivity.entriesName = "";
        }

        // Drop unused ICY metadata
        audioActivity.listenerStats = "";

        // Assign TrackInfo title
        audioActivity.trackTitle = audioItem.getTitle();

        // Fill artwork field
        audioActivity.setTrackArtwork();

        // Mark dialog as showing
        audioActivity.dialogShowing = true;

        // Reset metadata extractor
        audioActivity.resetStaticMetadata();

        // Show the dialog
        audioActivity.showDialog(2);

        // Send analytics
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
