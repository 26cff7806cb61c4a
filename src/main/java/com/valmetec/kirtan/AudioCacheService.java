/*
 * Android service that holds an in-memory AudioCache and turns requests against it into work for
 * helper services and into broadcasts. Requests come either as intents through onStartCommand or
 * as direct calls through the binder. Downloads go to FileDownloader, and saving or loading the
 * cache file goes to AudioCacheSaver or AudioCacheLoader. Receivers registered in onCreate are
 * built with this service and listen for those helpers' broadcasts. The package-private state
 * fields and broadcast methods are open to other classes in the package. The loading/saving flags
 * and file names let repeat requests for the same file be skipped, and the pending names order a
 * save before a load.
 */
package com.valmetec.kirtan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    private final Handler handler = new Handler();

    /**
     * Starts as a new map. onCreate replaces it when it is null or the shared EMPTY instance, and
     * onDestroy sets it to null, which is why every delegating method checks for null and falls
     * back to an empty default.
     */
    AudioCache cache = new AudioCacheMap();
    AudioCacheListener listener;
    /**
     * An empty string means no file is pending. selectFile treats a non-empty value as the current
     * cache file that must be saved before another file is loaded.
     */
    String pendingSaveFile = "";
    String pendingLoadFile = "";
    /**
     * Name of the file whose load was last started. loadCache compares against it to skip a second
     * request for the same file, and onCreate and onDestroy reset it to an empty string.
     */
    String loadingFile;
    /**
     * Name of the file whose save was last started, used by saveCache the same way loadingFile is
     * used by loadCache.
     */
    String savingFile;
    boolean loading;
    boolean saving;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * From API 33 (TIRAMISU) a receiver registered in code must declare whether it is exported.
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while older versions use the
     * two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Does nothing for a null or empty name, a null cache, or a file whose save is already under
     * way. Otherwise it marks the save as started before handing the whole cache to
     * AudioCacheSaver.
     */
    private void saveCache(String file) {

        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap; another AudioCache
            // implementation assigned to the field would throw ClassCastException here.
            saveIntent.putExtra("com.valmetec.kirtan.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.valmetec.kirtan.extra.FILENAME", file);

            saving = true;
            savingFile = file;

            startService(saveIntent);
        }
    }

    @Override
    public final CacheItem getItem(String url) {

        return cache != null
                ? cache.getItem(url)
                : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {

        return cache != null
                ? cache.getCachePath()
                : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {

        this.listener = listener;
    }

    @Override
    public final void setProgress(String url, int percentage) {

        if (cache != null) {
            cache.setProgress(url, percentage);
        }
    }

    @Override
    public final void setProgressStatus(String url, int percentage, CacheStatus status) {

        if (cache != null) {
            cache.setProgressStatus(url, percentage, status);
        }
    }

    @Override
    public final void setStatus(String url, CacheStatus status) {

        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setPath(String url, String path) {

        if (cache != null) {
            cache.setPath(url, path);
        }
    }

    /**
     * Carries the same three extras as the download request, so a listener can match the result to
     * its URL and decide whether to play it.
     */
    final void broadcastDownloaded(String url, String path, boolean autoPlay) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", url);
        intent.putExtra("com.valmetec.kirtan.extra.TO_PATH", path);
        intent.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }

    @Override
    public final void setAvailable(String url, boolean available) {

        if (cache != null) {
            cache.setAvailable(url, available);
        }
    }

    /**
     * Returns true when a download was queued or the file was already on disk. It returns false
     * for a null cache, an empty or null URL, or no network connection, and in that last case
     * leaves the status unchanged.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay) {

        if (cache != null && url != null && url.length() > 0) {
            String path;

            // Download unless the file is already cached and still present on disk
            if (overwrite || !cache.hasFile(url)
                    || !(new File(path = cache.getPath(url)).exists())) {

                // Without a connection the method falls through to return false, leaving the
                // stored status and path as they were.
                if (NetworkUtil.isConnected(this)) {
                    cache.setStatus(url, CacheStatus.QUEUED);
                    File cacheDirectory = new File(cache.getCachePath());
                    // mkdirs creates any missing parent folders, and its result is ignored, so a
                    // directory that already exists is fine.
                    cacheDirectory.mkdirs();
                    // A fresh path is created and stored even when one was already recorded, so a
                    // forced overwrite replaces the old path entry.
                    path = cache.createPath(url);
                    cache.setPath(url, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.valmetec.kirtan.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.valmetec.kirtan.extra.TO_PATH", cache.getPath(url));
                    downloadIntent.putExtra("com.valmetec.kirtan.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", autoPlay);
                    downloadIntent.putExtra("com.valmetec.kirtan.extra.OVERWRITE", false);

                    // Do not accept text/html (do not accept to read html files)
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Rejecting text/html keeps an HTML page, such as an error page served in
                    // place of audio, from being saved as the audio file.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.valmetec.kirtan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(downloadIntent);

                    return true;
                }
            } else {
                // Reached only when all three tests failed, so the third test ran and path holds
                // the stored path of the existing file. For example, overwrite false, hasFile true
                // and the file present lead here instead of downloading.
                cache.setStatus(url, CacheStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", url);
                intent.putExtra("com.valmetec.kirtan.extra.TO_PATH", path);
                intent.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", autoPlay);

                sendBroadcast(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError, but sends an
     * empty FILE extra and no message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back into a CacheStatus with
     * valueOf.
     */
    final void broadcastStatus(String url, CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.STATUS", status.name());
        intent.putExtra("com.valmetec.kirtan.extra.FILE", url);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String url, String fullPath) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", url);
        intent.putExtra("com.valmetec.kirtan.extra.TO_PATH", fullPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isTracked(String url) {

        return cache != null && cache.isTracked(url);
    }

    final void broadcastDeleted(String from, String to) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", from);
        intent.putExtra("com.valmetec.kirtan.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasFile(String from) {

        return cache != null && cache.hasFile(from);
    }

    @Override
    public final CacheStatus getStatus(String url) {

        return cache != null
                ? cache.getStatus(url)
                : CacheStatus.NONE;
    }

    final void broadcastErrorMessage(String file, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valmetec.kirtan.extra.FILE", file);
        sendBroadcast(intent);
    }

    @Override
    public final String getPath(String url) {

        return cache != null
                ? cache.getPath(url)
                : "";
    }

    @Override
    public final String getFileName(String url) {

        return cache != null
                ? cache.getFileName(url)
                : "";
    }

    @Override
    public final String createPath(String url) {

        return cache != null
                ? cache.createPath(url)
                : "";
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service, giving clients direct access to
     * the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder(this);
    }

    /**
     * Skips a null or empty name, a null cache, or a file already being loaded. When the started
     * file is the pending load, the pending name is cleared so the load is not repeated.
     */
    final void loadCache(String file) {

        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
            Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("com.valmetec.kirtan.extra.FILENAME", file);

            loading = true;
            loadingFile = file;

            startService(loadCacheIntent);

            // The pending load file started, it is removed.
            if (file.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * The cache gets its change listener before any receiver is registered. Each receiver is
     * created and registered only when its field is null, so a second onCreate on the same
     * instance would not register it twice.
     */
    @Override
    public void onCreate() {

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new CacheChangeListener(this));

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valmetec.kirtan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valmetec.kirtan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmetec.kirtan.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmetec.kirtan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valmetec.kirtan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valmetec.kirtan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, intentFilter);
                // The save state is reset only together with registering the saver receiver, so
                // state and receiver start out in step.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valmetec.kirtan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valmetec.kirtan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valmetec.kirtan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Receivers are unregistered and the loading and saving state is cleared before the final
     * save. Because savingFile is reset to an empty string first, the duplicate check in saveCache
     * cannot block saving pendingSaveFile.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }


        // This must run before cache is set to null, since saveCache does nothing without a cache.
        // An empty pendingSaveFile makes it a no-op.
        saveCache(pendingSaveFile);

        if (cache != null) {
            // Detaches the CacheChangeListener so the cache no longer calls back into the
            // destroyed service.
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and unknown actions are
     * ignored. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.valmetec.kirtan.AudioCache.action.START")) {
            // The service has been started
        } else if (action.equals("com.valmetec.kirtan.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file == null || file.length() == 0) {
                // A missing or empty FILENAME extra falls back to this default cache file name.
                // LOAD_CACHE below does the same.
                file = "com.valmetec.kirtan_cache.dat";
            }

            saveCache(file);
        } else if (action.equals("com.valmetec.kirtan.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.valmetec.kirtan.extra.FILENAME");

            if (file == null || file.length() == 0) {
                file = "com.valmetec.kirtan_cache.dat";
            }

            loadCache(file);
        } else if (action.equals("com.valmetec.kirtan.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.valmetec.kirtan.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null, which download rejects. Both flags default to false.
            download(intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI"),
                    intent.getBooleanExtra("com.valmetec.kirtan.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.valmetec.kirtan.extra.AUTOPLAY", false));
        } else if (action.equals("com.valmetec.kirtan.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.valmetec.kirtan.extra.FROM_URI");
            // The boolean result is ignored here, so an intent-driven delete that is refused gives
            // no feedback from this method.
            deleteCachedFile(url);
        }

        return START_NOT_STICKY;
    }

    /**
     * With no pending save, the file loads at once. If a different file is selected while a save
     * is pending, for example pendingSaveFile "a.dat" and file "b.dat", then "b.dat" becomes the
     * pending load and "a.dat" is saved first. Selecting the pending save file itself only clears
     * any pending load.
     */
    public final void selectFile(String file) {

        if (file != null && file.length() > 0) {

            if (pendingSaveFile == null || pendingSaveFile.length() == 0) {
                loadCache(file);
            } else if (!file.equals(pendingSaveFile)) {
                // Set the file as pending file to load when the current cache
                // has been saved.
                pendingLoadFile = file;

                saveCache(pendingSaveFile);
            } else {
                // The file to select is the one already loaded,
                // so remove the pending load file.
                pendingLoadFile = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Only a DOWNLOADING entry sends a CANCEL action to FileDownloader. A QUEUED entry and any
     * other status leave it alone.
     */
    public final void cancelDownload(final String url) {

        if (cache != null && url != null && url.length() > 0) {
            CacheStatus status = cache.getStatus(url);

            if (status == CacheStatus.QUEUED) {
            } else if (status == CacheStatus.DOWNLOADING) {

                final Intent intent = new Intent("com.valmetec.kirtan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.valmetec.kirtan.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }

    /**
     * Requires a network connection as well as a tracked file, and returns true whenever those
     * checks pass, even if the stored path is empty and nothing is deleted.
     */
    public final boolean deleteCachedFile(String url) {

        if (cache != null && url != null && url.length() > 0 &&
                NetworkUtil.isConnected(this) && cache.hasFile(url)) {
            String path = cache.getPath(url);

            if (path != null && path.length() > 0) {
                File file = new File(path);

                // An existing file is deleted on FileDeleteTask, and FileDeleteCallback gets the
                // URL and path to finish the work. A file already gone from disk is just marked
                // unavailable and READY right away.
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(
                            this, url, path));

                    task.execute(path);
                } else {
                    cache.setAvailable(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Reports the saved file's name under FILENAME. broadcastLoaded and broadcastCancelled below
     * use the same extra with their own actions.
     */
    final void broadcastSaved(String file) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, the error text travels in the FILE extra, and no ERROR_MESSAGE
     * extra is set.
     */
    final void broadcastFileError(String error) {

        Intent intent = new Intent();
        intent.setAction("com.valmetec.kirtan.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetec.kirtan.extra.FILE", error);
        sendBroadcast(intent);
    }
}
