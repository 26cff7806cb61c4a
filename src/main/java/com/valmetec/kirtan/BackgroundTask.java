package com.valmetec.kirtan;

import android.os.AsyncTask;

/**
 * Background work run off the UI thread; the activity only cancels it when it stops.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {
}
