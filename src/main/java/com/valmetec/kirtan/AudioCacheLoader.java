/*
 * Reads the saved cache on the IntentService worker thread, so the file read stays off the main
 * thread. It answers only by broadcast, with the default category.
 */
package com.valmetec.kirtan;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME written by AudioCacheSaver and broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE. A missing file loads as a new empty map; a file that
 * cannot be read broadcasts ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

        Intent result = new Intent("com.valmetec.kirtan.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.valmetec.kirtan.extra.FILENAME", file);

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
            result.putExtra("com.valmetec.kirtan.extra.AUDIO_CACHE", AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            result.putExtra("com.valmetec.kirtan.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | RuntimeException e) {
            result.setAction("com.valmetec.kirtan.AudioCacheLoader.broadcast.ERROR");
        }

        sendBroadcast(result);
    }
}
