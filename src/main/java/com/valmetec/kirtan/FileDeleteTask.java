/*
 * One-shot task, executed with the file path as its only argument.
 */
package com.valmetec.kirtan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then calls the callback on the main
 * thread whether or not the delete worked.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; File.delete returns false rather than throwing when the
        // file is missing.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // The delete result is not passed on to the callback.
        callback.onComplete();
    }
}
