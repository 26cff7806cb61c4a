/*
 * Writes the map on the IntentService worker thread, so the disk write stays off the main thread.
 * It reports by broadcast, with the default category.
 */
package com.valmetec.kirtan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME in the format of
 * AudioCacheMap.write, then broadcasts SAVED, or ERROR when the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.valmetec.kirtan.extra.AUDIO_CACHE");

        // The action is set only once the outcome is known. Both outcomes carry FILENAME, so the
        // receiver can match the result to savingFile.
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.valmetec.kirtan.extra.FILENAME", file);

        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
            cache.write(out);
            result.setAction("com.valmetec.kirtan.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException e) {
            result.setAction("com.valmetec.kirtan.AudioCacheSaver.broadcast.ERROR");
        }

        sendBroadcast(result);
    }
}
