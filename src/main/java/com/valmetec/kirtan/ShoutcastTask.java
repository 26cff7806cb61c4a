/*
 * Fetches a stream server's status page off the main thread and hands the parsed result to a
 * listener on the main thread. doInBackground rewrites the stream address to the same host and
 * port with path /7.html, reads the body through PlaylistCache.read and passes the text to parse,
 * which splits the comma-separated body into a ShoutcastStatus. Every failure along the way ends
 * in ShoutcastStatus.empty(), so the listener is never handed null. Cancelling clears the
 * listener, and onPostExecute then delivers nothing.
 */
package com.valmetec.kirtan;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Live stream status task. When executed with a stream address, it reads the
 * stream server's 7.html page and returns a ShoutcastStatus object.
 */
public final class ShoutcastTask extends AsyncTask<String, Void, ShoutcastStatus> implements MetadataCallback {
    /**
     * Browser-like agent; the server gives 7.html only to browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    /**
     * Connect and read timeout in milliseconds.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Text between the body tags of 7.html.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Result callback, cleared on cancellation.
     */
    private ShoutcastMetadataListener callback = null;

    /**
     * Construct a new ShoutcastTask instance.
     *
     * @param   callback        ShoutcastMetadataListener callback object
     */
    public ShoutcastTask(final ShoutcastMetadataListener callback) {
        this.callback = callback;
    }

    /**
     * Parse a 7.html page: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE between the body tags (the title may hold commas).
     *
     * @param   page        page text
     *
     * @return  ShoutcastStatus object or ShoutcastStatus.empty() on a bad page
     */
    static ShoutcastStatus parse(final String page) {
        // find() searches anywhere in the page; DOTALL lets the body span lines, and the greedy
        // group runs to the last closing body tag.
        final Matcher matcher = BODY.matcher(page);
        if (matcher.find()) {
            // The limit of 7 leaves any further commas in the last field, so a body of
            // "5,1,10,100,4,128,Artist, Live" gives the title "Artist, Live".
            final String[] values = matcher.group(1).split(",", 7);
            // Fewer than seven fields, such as an empty body, falls through to the empty status.
            if (values.length == 7) {
                try {
                    // Each number is trimmed before parsing, so " 5" reads as 5; a non-numeric
                    // field throws and also ends in the empty status.
                    return new ShoutcastStatus(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
                } catch (final NumberFormatException exception) {
                    //Do possible failure indication
                    exception.printStackTrace();
                }
            }
        }
        return ShoutcastStatus.empty();
    }

    /**
     * Task's worker method.
     * Fetch http://host:port/7.html of the stream at params[0].
     *
     * @param   params      array of stream addresses
     *
     * @return  ShoutcastStatus object or ShoutcastStatus.empty() on failure
     */
    @Override
    protected final ShoutcastStatus doInBackground(final String... params) {
        HttpURLConnection connection = null;
        try {
            // Only the first address is used.
            final URL stream = new URL(params[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return parse(PlaylistCache.read(connection.getInputStream()));
        } catch (final IOException exception) {
            //Do possible failure indication
            exception.printStackTrace();
        } catch (final RuntimeException exception) {
            //Do possible failure indication
            exception.printStackTrace();
        } finally {
            // Runs on success and failure alike; connection is still null only when building or
            // opening the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ShoutcastStatus.empty();
    }

    /**
     * Dispatched on task cancellation.
     */
    @Override
    protected final void onCancelled() {
        //Clear callback
        callback = null;
    }

    /**
     * Dispatched on task completion.
     * Entry point to notify callbacks.
     *
     * @param   status      ShoutcastStatus object
     */
    @Override
    protected final void onPostExecute(final ShoutcastStatus status) {
        //Check if task wasn't cancelled
        if (!isCancelled() && callback != null) {
            //Pass status to the callback
            callback.onShoutcastStatus(status);
        }
    }
}
