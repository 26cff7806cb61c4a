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
        audioActivity.removeDialog(3);

        // Used on a stream error. Every metadata field is blanked, so the dialog shows only the
        // item's name and title.
        audioActivity.stopProgressBar();

        audioActivity.resetStaticMetadata();

        // Assign simple playlist summary and empty metadata info
        audioActivity.trackSummary = audioItem.getName();
        audioActivity.albumName = "";
        audioActivity.genreName = "";
        audioActivity.entriesName = "";
        audioActivity.listenerStats = "";

        // Assign TrackInfo title
        audioActivity.trackTitle = audioItem.getTitle();

        // Fill artwork field
        audioActivity.setTrackArtwork();

        // Mark dialog as showing
        audioActivity.dialogShowing = true;

        // Show the dialog
        audioActivity.showDialog(2);

        // Send analytics
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
