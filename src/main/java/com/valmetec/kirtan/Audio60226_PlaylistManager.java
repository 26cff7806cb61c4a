/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job from the incoming intent's action. Each job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from any context. Results go out as
 * broadcasts that carry the filename or playlist id. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save jobs start from. A cancel intent is handled
 * in onStartCommand on the main thread, where it sets flags that the worker checks between steps.
 */
package com.valmetec.kirtan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60226_PlaylistManager extends IntentService {
    /**
     * Holds the last status written by persistStatus. broadcastError and the not-loaded broadcast
     * read it, so persistStatus must set the outcome before either is called. It is volatile
     * because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand and only ever set to true here, so for the rest of
     * this service instance's life every later job is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistCache of the job in progress; each load or save replaces it, and onDestroy
     * and onStartCommand mark it cancelled from the main thread.
     */
    private volatile PlaylistCache cache;
    /**
     * Keeps the builder of the latest expand job so that a cancel arriving on the main thread can
     * reach it while build is running.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Shared across instances and callers; a successful load or expand sets it, and expand and
     * save read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio60226_PlaylistManager() {
        super("Audio60226_PlaylistManager");
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the cache reads without error and is young enough; otherwise it
     * returns null and records the reason in status as STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled read writes no status, which leaves the report to the caller's cancel check.
     */
    private Playlist loadPlaylist(final String filename, long maxCacheAge) {
        Playlist playlist = null;
        cache = new PlaylistCache();
        if (cache != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the cache's age.
                long now = System.currentTimeMillis();
                cache.load(this, filename);
                boolean cacheAvailable = !cache.isCancelled();
                boolean cacheError = cache.state == JobState.ERROR;
                if (cacheAvailable && !cacheError) {
                    long age = now - cache.timestamp;
                    // A maxCacheAge of zero or less turns the age check off, and a negative age (a
                    // timestamp in the future) counts as stale. Example: with a limit of
                    // 86,400,000 ms and a cache written 90,000,000 ms ago, age exceeds the limit
                    // and the result is STALE with null.
                    if (maxCacheAge > 0 && (age < 0 || age > maxCacheAge)) {
                        persistStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(cache, this);
                        persistStatus(PlaylistStatus.FRESH);
                    }
                } else if (cacheError) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the playlist that expand and save will use; a null here makes both of them report
     * an error.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to a private app file through PlaylistCache, moving cache.state from
     * RUNNING to DONE or ERROR, then broadcasts either saved or error. A null playlist, or a null
     * or empty filename, reports ERROR_SAVING without opening any file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        persistStatus(PlaylistStatus.SAVING);
        cache = new PlaylistCache(playlist);
        if (cache != null) {
            cache.state = JobState.RUNNING;
            DataOutputStream dos = null;
            try {
                // The inner blocks set cache.state to ERROR and rethrow, so a failure to open and
                // a failure to write both reach the single outer catch for status and broadcast.
                try {
                    // MODE_PRIVATE replaces any existing file with this name.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                } catch (IOException e) {
                    cache.state = JobState.ERROR;
                    throw e;
                }

                //noinspection TryFinallyCanBeTryWithResources
                try {
                    cache.writeTo(dos);
                    cache.state = JobState.DONE;
                } catch (IOException e) {
                    cache.state = JobState.ERROR;
                    throw e;
                } finally {
                    // The nested finally makes close run even when flush throws; an exception from
                    // either one skips the saved broadcast.
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }

                //Success
                persistStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so another component that reads the status just after this
     * returns sees the new value.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field. The filename and playlist id are added only when non-null,
     * so receivers must allow either extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These static checks read SharedPreferences rather than the field, so they need no service
     * reference and still report the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so callers waiting on either
        // one see an expand as busy.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf needs the stored text to be a
     * PlaylistStatus constant name, which persistStatus writes through status.name().
     */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(str);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so its file is not abandoned partway. Other pending
        // or running cache jobs are marked cancelled, and a pending or running expander is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (cache != null)) {
            if (cache.state == JobState.PENDING || cache.state == JobState.RUNNING) {
                cache.state = JobState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || ("".equals(filename))) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist resultPlaylist = loadPlaylist(filename, maxCacheAge);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the read is reported as cancelled even if a playlist was returned.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        //Job has been cancelled.
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (resultPlaylist == null) {
                        //Load failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the reason that loadPlaylist recorded, such as STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (resultPlaylist != null) {
                        //Load succeeded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = resultPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot so that a concurrent setCurrentPlaylist cannot change the input
                // partway through the expand.
                final Playlist startPlaylist = currentPlaylist;
                if (startPlaylist == null) {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist resultPlaylist = null;
                    String playlistId = startPlaylist.getId();
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four ids.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra is null, which passes this check; if saving is
                    // requested, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startPlaylist.getId());
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistBuilder(startPlaylist.getId(), startPlaylist.getName());
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The new playlist keeps the start playlist's id, name,
                                // description, tracks, settings and extras, and then has tracks
                                // from the four resource arrays appended.
                                resultPlaylist = expander.withDescription(startPlaylist.getDescription()).with(startPlaylist.getTracks()).with(startPlaylist.getSettings()).with(startPlaylist.getExtras()).addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled) {
                        // CANCELLED_EXPANDING was reported when the job began
                    } else if ((expander != null) && (expander.isCancelled())) {
                        //Job cancelled
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist == null) {
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        persistStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a save triggered by a receiver writes the expanded version.
                            currentPlaylist = resultPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and overwrites the status
                        // with SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(resultPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marks the job busy before savePlaylist validates its input, which then sets
                // SAVING again or ERROR_SAVING.
                persistStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //No action. Cancel request is processed in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
        // effect during a running job instead of waiting its turn. stopSelf leads to onDestroy,
        // and the cancel intent is still passed to super, where onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (cache != null) {
                cache.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Package-visible action and extra names that receivers and callers share with this service.
     */
    static final String BROADCAST_ERROR = "com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valmetec.kirtan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.valmetec.kirtan.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.valmetec.kirtan.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.valmetec.kirtan.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.valmetec.kirtan.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valmetec.kirtan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.valmetec.kirtan.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.valmetec.kirtan.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valmetec.kirtan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private, so within the shown code only this class names the job actions.
     */
    private static final String ACTION_CANCEL = "com.valmetec.kirtan.Audio60226.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.valmetec.kirtan.Audio60226.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.valmetec.kirtan.Audio60226.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valmetec.kirtan.Audio60226.PlaylistManager.action.SAVE";
    /**
     * The SharedPreferences file that holds only the STATUS key, read by the static status checks.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.valmetec.kirtan.Audio60226.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";


}
