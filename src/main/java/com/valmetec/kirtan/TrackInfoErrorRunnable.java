package com.valmetec.kirtan;

/**
 * Task to show the track info dialog without metadata.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio60226 audioActivity;
    final AudioItem audioItem;

    TrackInfoErrorRunnable(final Audio60226 activity, final AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    /**
     * Show the dialog on stream error.
     *
     */
    @Override
    public final void run() {
        // Remove dialog
        audioActivity.removeDialog(Audio60226.PROGRESS_GET_TRACK_INFO);

        // Used on a stream error. Every metadata field is blanked, so the dialog shows only the
        // item's name and title.
        audioActivity.stopProgressBar();

        audioActivity.resetStaticMetadata();

        // Assign simple playlist summary and empty metadata info
        audioActivity.trackInfoDescription = audioItem.getName();
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoShoutcast = "";

        // Assign TrackInfo title
        audioActivity.trackInfoTitle = audioItem.getTitle();

        // Fill artwork field
        audioActivity.setTrackArtwork();

        // Mark dialog as showing
        audioActivity.showingTrackInfo = true;

        // Show the dialog
        audioActivity.showDialog(Audio60226.DIALOG_GET_TRACK_INFO);

        // Send analytics
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
