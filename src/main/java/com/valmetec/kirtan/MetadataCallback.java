package com.valmetec.kirtan;

/**
 * Track info task held by the activity while the track info is fetched.
 */
interface MetadataCallback {
    /**
     * Cancel the task (supplied by AsyncTask).
     *
     * @param   mayInterruptIfRunning   true to interrupt the worker thread
     *
     * @return  false if the task could not be cancelled
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
