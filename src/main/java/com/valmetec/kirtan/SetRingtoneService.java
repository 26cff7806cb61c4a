/*
 * Handles each request on the IntentService worker thread. It opens the track's bytes, inserts a
 * media store entry in the public folder for the requested sound type, copies the bytes in through
 * the entry's uri, and makes that entry the system default for the type. Success broadcasts
 * RINGTONE_SET with the new uri. Any IOException or RuntimeException, including a missing extra,
 * broadcasts ERROR with the exception message.
 */
package com.valmetec.kirtan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * These extra keys and action names must match the strings that SetRingtoneReceiver compares
     * against.
     */
    static final String AUDIO_ITEM = "com.valmetec.kirtan.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.valmetec.kirtan.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.valmetec.kirtan.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.valmetec.kirtan.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.valmetec.kirtan.SetRingtoneService.ERROR";
    static final String URI = "com.valmetec.kirtan.SetRingtoneService.URI";
    static final String MESSAGE = "com.valmetec.kirtan.SetRingtoneService.MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing AUDIO_ITEM gives null, and the first use of it throws NullPointerException
        // inside the try, which ends in the ERROR broadcast.
        final AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // The type defaults to TYPE_RINGTONE when the extra is absent.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            final InputStream in = openTrack(audioItem, folder);
            final String fileName = new File(audioItem.getUri()).getName();
            final String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            final ContentValues values = new ContentValues();
            // The media store names the file in the folder; the copy goes through its uri
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // The folder follows the sound type; for example, TYPE_ALARM puts the file in the
            // Alarms directory.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
            values.put(MediaStore.MediaColumns.TITLE, audioItem.getTitle());
            // A file name whose extension maps to no known MIME type falls back to the generic
            // audio type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one flag is true; any other type leaves all three
            // false, while the folder falls back to ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the store does not add the row; this is raised as an
            // IOException so it reaches the ERROR broadcast.
            if (uri == null) {
                throw new IOException("Unable to add " + fileName + " to the media store");
            }
            // copy closes both streams, including the track stream opened above, whether or not
            // the copy succeeds.
            copy(in, getContentResolver().openOutputStream(uri));

            // The default is set only after the bytes have been written to the entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            final Intent result = new Intent();
            result.setAction(RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(URI, uri.toString());
            sendBroadcast(result);
        } catch (final IOException | RuntimeException e) {
            final Intent result = new Intent();
            result.setAction(ERROR);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // String.valueOf turns a null message into the text "null" rather than leaving the
            // extra missing.
            result.putExtra(MESSAGE, String.valueOf(e.getMessage()));
            sendBroadcast(result);
        }
    }

    /**
     * Return the public directory name for a RingtoneManager sound type.
     */
    private static String getDirectoryName(final int type) {
        // Any type other than notification or alarm, including TYPE_RINGTONE, maps to the
        // ringtones directory.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Open the track: an asset in the playlist folder, otherwise the cached file of its uri.
     */
    private InputStream openTrack(final AudioItem audioItem, final String folder) throws IOException {
        if (audioItem.isAsset()) {
            // Asset tracks are read from the playlist's asset folder; for example, folder "lists"
            // and uri "a.mp3" open "lists/a.mp3".
            return getAssets().open(folder + "/" + audioItem.getUri());
        }
        // Any other track must already be stored at the path AudioCacheMap gives for its uri;
        // otherwise FileNotFoundException leads to the ERROR broadcast.
        final File file = new File(new AudioCacheMap().createPath(audioItem.getUri()));
        if (!file.exists()) {
            throw new FileNotFoundException(audioItem.getUri() + " is not available locally");
        }
        return new FileInputStream(file);
    }

    /**
     * Copy a stream to another and close both.
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        // The nested finally blocks close out first and then in, and in is still closed if closing
        // out throws.
        try {
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
