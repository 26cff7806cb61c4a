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
     * A null result blanks album, year and artist, while a non-null result, including empty(),
     * copies its album, year and artist. The ICY stats are always blanked.
     */
    @Override
    public final void onMetadataResult(final MediaMetadataResult result) {
        // Remove dialog
        audioActivity.removeDialog(Audio60226.PROGRESS_GET_TRACK_INFO);

        // Loading dialog 3 is removed and the progress bar stopped before any field changes.
        audioActivity.stopProgressBar();

        // Assign simple playlist summary
        audioActivity.trackInfoDescription = audioItem.getName();

        // Handle MMR failure
        if (result != null) {
            audioActivity.trackInfoAlbum = result.getAlbum();
            audioActivity.trackInfoYear = result.getYear();
            audioActivity.trackInfoArtist = result.getArtist();
        } else {
            // No metadata
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
            audioActivity.trackInfoArtist = "";
        }

        // Drop unused ICY metadata
        audioActivity.trackInfoShoutcast = "";

        // Assign TrackInfo title
        audioActivity.trackInfoTitle = audioItem.getTitle();

        // Fill artwork field
        audioActivity.setTrackArtwork();

        // Mark dialog as showing
        audioActivity.showingTrackInfo = true;

        // Reset metadata extractor
        audioActivity.resetStaticMetadata();

        // Show the dialog
        audioActivity.showDialog(Audio60226.DIALOG_GET_TRACK_INFO);

        // Send analytics
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
