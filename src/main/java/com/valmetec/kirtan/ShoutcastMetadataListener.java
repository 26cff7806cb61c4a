package com.valmetec.kirtan;

/**
 * Receiver of the status read by a ShoutcastTask.
 */
interface ShoutcastMetadataListener {
    /**
     * Dispatched when Shoutcast status is received.
     *
     * @param   status      ShoutcastStatus object, ShoutcastStatus.empty() on failure
     */
    void onShoutcastStatus(ShoutcastStatus status);
}
