package com.valmetec.kirtan;

/**
 * Shoutcast metadata callback shim.
 */
final class TrackInfoShoutcastCallback implements ShoutcastMetadataListener  {
    /**
     * Results are written straight into the activity's fields that the track info dialog reads.
     */
    final Audio60226 audioActivity;
    final AudioItem audioItem;

    TrackInfoShoutcastCallback(final Audio60226 activity, final AudioItem item) {
        this.audioActivity = activity;
        this.audioItem = item;
    }

    /**
     * Dispatched when Shoutcast status is received.
     *
     * @param   status          ShoutcastStatus object
     */
    @Override
    public final void onShoutcastStatus(final ShoutcastStatus status) {
        // Remove dialog
        audioActivity.removeDialog(Audio60226.PROGRESS_GET_TRACK_INFO);

        // Loading dialog 3 is removed and the progress bar stopped on every path, before any field
        // changes.
        audioActivity.stopProgressBar();

        // Handle missing status
        if (status == null || status == ShoutcastStatus.empty()) {
            // Assign dummies
            audioActivity.trackInfoDescription = audioItem.getName();
            // Null and the shared empty() instance, compared by identity, are treated alike. Only
            // the item name is shown and the stats are blanked.
            audioActivity.trackInfoShoutcast = "";
        } else {
            // Get line separator from system properties
            final String separator = System.getProperty("line.separator");
            
            // Decode summary segment
            if (status.getTitle().length() > 0) {
                // With name "Radio", title "Song" and separator "\n", this gives "Radio\n\nSong",
                // a blank line between the two.
                audioActivity.trackInfoDescription = audioItem.getName() + separator + separator + status.getTitle();
            } else {
                audioActivity.trackInfoDescription = audioItem.getName();
            }

            // Prepare listeners and bitrate statistics
            final StringBuilder builder = new StringBuilder();

            // Append online or offline message to builder
            if (status.getOnlineStatus() != 0) {
                // Any nonzero online status counts as online.
                builder.append(audioActivity.getString(R.string.metadata_status_online));
            } else {
                builder.append(audioActivity.getString(R.string.metadata_status_offline));
            }

            // Append line separator to builder
            builder.append(separator);

            // Append listeners info to builder
            builder.append(audioActivity.getString(R.string.metadata_current_listeners, status.getCurrentListeners(), status.getUniqueListeners()));

            // Append line separator to builder
            builder.append(separator);

            // Append peak listeners info to builder
            builder.append(audioActivity.getString(R.string.metadata_peak_listeners, status.getPeakListeners()));

            // Append line separator to builder
            builder.append(separator);

            // Append max listeners info to builder
            builder.append(audioActivity.getString(R.string.metadata_max_listeners, status.getMaxListeners()));

            // Append line separator to builder
            builder.append(separator);

            // Append bitrate info to builder
            builder.append(audioActivity.getString(R.string.metadata_bitrate, status.getBitrate()));

            // Assign ICYInfo
            audioActivity.trackInfoShoutcast = builder.toString();
        }

        // Drop unused metadata
        audioActivity.trackInfoAlbum = "";
        // Album, year and artist are not filled from the status, so they are blanked to keep an
        // earlier track's values out of the dialog. showingTrackInfo is set before showDialog(2).
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoArtist = "";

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
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
