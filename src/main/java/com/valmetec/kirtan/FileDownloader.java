/*
 * Runs downloads in an IntentService, so requests queue up and onHandleIntent handles them one at
 * a time on a worker thread, while onStartCommand runs on the main thread as each request arrives.
 * The two threads share only cancelUrl: onStartCommand writes it when a CANCEL arrives, and the
 * copy loop reads it between chunks. Results go back only as broadcasts carrying FROM_URI, which
 * FileDownloaderReceiver turns into cache status changes.
 */
package com.valmetec.kirtan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, sending the ACCEPT_HEADER value as the
 * Accept header. It broadcasts DOWNLOADING when a download starts and DOWNLOADED when the file is
 * complete. The download is written to a temporary file beside TO_PATH that takes the name
 * TO_PATH once complete, so TO_PATH never holds part of a track. A failed request or a content
 * type listed in UNACCEPTABLE_MIME_TYPES broadcasts ERROR with ERROR_MESSAGE, and a CANCEL action
 * for the running url broadcasts CANCELLED; in both cases the temporary file is deleted. TO_PATH
 * is always written over, as the service only starts a download when one is needed.
 */
public class FileDownloader extends IntentService {

    /** Url of the download to stop. Set on the main thread, read by the download thread. */
    private volatile String cancelUrl = "";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL request is noted here at once, since the queue only reaches it after the running
     * download. It is still queued so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Only one pending cancel is held, so a second CANCEL that arrives before the first is
        // handled replaces its url.
        if (intent != null && "com.valmetec.kirtan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelUrl = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");
        }
        // Every intent, CANCEL included, goes on to the queue.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Used for results that need only the url, such as CANCELLED.
     */
    private void broadcast(final String action, final String from) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", from);
        sendBroadcast(intent);
    }

    private void broadcastError(final String from, final String errorMessage) {
        Intent intent = new Intent("com.valmetec.kirtan.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", from);
        intent.putExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String from = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");

        if ("com.valmetec.kirtan.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it was meant for has ended, so the request is dropped.
            if (from != null && from.equals(cancelUrl)) {
                cancelUrl = "";
            }
            return;
        }

        String to = intent.getStringExtra("com.valmetec.kirtan.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.valmetec.kirtan.extra.AUTOPLAY", false);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.valmetec.kirtan.extra.UNACCEPTABLE_MIME_TYPES");

        // DOWNLOADING goes out before the connection opens, so the receiver sees it even for
        // requests that then fail.
        Intent downloading = new Intent("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.valmetec.kirtan.extra.FROM_URI", from);
        downloading.putExtra("com.valmetec.kirtan.extra.TO_PATH", to);
        sendBroadcast(downloading);

        File file = new File(to);
        // For a TO_PATH of /a/b.mp3, the bytes go to /a/b.mp3.part until the copy ends.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.valmetec.kirtan.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request. For a 404 the error reads like "HTTP 404 Not
            // Found", using whatever message the server returned.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The return still passes through finally, which disconnects; no part file exists
                // yet.
                broadcastError(from, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            // A header of "audio/MPEG; charset=utf-8" gives "audio/mpeg", so list entries must be
            // lower case to match; a missing header gives the empty string.
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US)
                    : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(from, "Unacceptable content type: " + contentType);
                return;
            }

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                // Cancel is checked after each read of up to 8192 bytes, so it takes effect only
                // once a read returns, and the chunk just read is not written.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (from.equals(cancelUrl)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            }

            // cancelUrl is cleared here so a later download of the same url is not stopped as
            // well; the queued CANCEL then finds it empty and does nothing.
            if (cancelled) {
                cancelUrl = "";
                part.delete();
                broadcast("com.valmetec.kirtan.FileDownloader.broadcast.CANCELLED", from);
                return;
            }
            // The rename is what makes TO_PATH appear; if it fails, the IOException branch below
            // deletes the part file and reports an error.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            part.delete();
            broadcastError(from, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only after the rename succeeded; AUTOPLAY is passed back unchanged from the
        // request.
        Intent downloaded = new Intent("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.valmetec.kirtan.extra.FROM_URI", from);
        downloaded.putExtra("com.valmetec.kirtan.extra.TO_PATH", to);
        downloaded.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", autoPlay);
        sendBroadcast(downloaded);
    }
}
