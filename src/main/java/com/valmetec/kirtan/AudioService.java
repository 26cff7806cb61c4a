/*
 * Turns commands into calls on one MediaPlayer at a time. Commands come from onStartCommand
 * intents and from bound callers through the ServiceBinder returned by onBind. playIndex builds a
 * fresh player for every track and prepares it asynchronously. onPrepared starts it, onCompletion
 * asks the playlist for the next track, and onError and failed opens both go through fail. Every
 * state change passes through setState, which keeps the state field, the playlist's playback state
 * and the STATE_CHANGED broadcast in step. Until setPlaylist supplies a playlist, PLAY, PREVIOUS
 * and NEXT do nothing.
 */
package com.valmetec.kirtan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the tracks of its playlist with one MediaPlayer. It is driven by action
 * intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT) and reports every change by broadcast. The
 * playlist's playback state follows the service's state so list rows can show it.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener {

    /**
     * Action strings for the command intents; bound callers read them through getPlayAction and
     * the matching getters.
     */
    static final String ACTION_PLAY = "com.valmetec.kirtan.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.valmetec.kirtan.audio.action.PAUSE";
    static final String ACTION_STOP = "com.valmetec.kirtan.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.valmetec.kirtan.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.valmetec.kirtan.audio.action.NEXT";

    // Playlist played by the service
    private Playlist playlist;

    // Player of the loaded track, null when stopped
    private MediaPlayer player;

    // Is the player prepared?
    private boolean prepared;

    // Item loaded in the player, null when stopped
    private AudioItem currentItem;

    /**
     * Starts as Stopped, and only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * -1 means no track has been chosen yet, and play then starts at index 0. Both playIndex and
     * updatePlaylist set this field.
     */
    private int currentIndex = -1;
    /**
     * Only updatePlaylist changes playbackOrder. setRepeatMode changes repeatMode and copies it to
     * the playlist.
     */
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    // Set by the activity before it starts or changes playback
    private boolean resumePending;

    // AudioManager stream the player plays on
    private int soundType = AudioManager.STREAM_MUSIC;

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or an unknown action does nothing but return.
        final String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY intent without TRACK_INDEX gets -1, which means resume or play the current
            // track.
            play(intent.getIntExtra("com.valmetec.kirtan.extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next move the playlist's index and report whether it moved. The service
            // plays only when it did, then reads the new index back.
            if ((playlist != null) && playlist.previous()) {
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells the playlist that a user skipped, unlike the TRACK_COMPLETED advance in
            // onCompletion.
            if ((playlist != null) && playlist.next(AdvanceReason.MANUAL)) {
                playIndex(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player here frees it even when no STOP arrived; no state broadcast is
        // sent.
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Resume the paused track, or play a track of the playlist
     *
     * @param index Track index, -1 for the current index
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // Playback resumes only when the service is paused with a live player, and either no index
        // was given or the index names a track with the loaded track's uri. Example: paused on
        // track 2, PLAY with 2 or -1 calls start, while PLAY with 3 loads track 3 from scratch.
        if ((state == PlaybackState.Paused) && (player != null) &&
            ((index == -1) || AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // With no track chosen yet, playback starts at the first track
            playIndex((index != -1) ? index : Math.max(currentIndex, 0));
        }
    }

    /**
     * Load a track of the playlist into a new player and prepare it. Playback starts in
     * onPrepared. A track that cannot be opened stops playback and is reported as an error.
     *
     * @param index Track index
     */
    private void playIndex(final int index) {
        // A null item leaves the current player and state untouched.
        final AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // releasePlayer clears currentItem, so it must run before currentItem is set to the new
        // track.
        releasePlayer();
        // The index goes to both the playlist and the service so that they agree on the current
        // track.
        playlist.setCurrentIndex(index);
        currentIndex = index;
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(soundType);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Listeners get TRACK_CHANGED and Preparing before the data source is set.
        // getNowPlayingText already returns the new title because currentItem is set above.
        broadcast(new Intent("com.valmetec.kirtan.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent("com.valmetec.kirtan.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.valmetec.kirtan.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd =
                    getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                     afd.getLength());
                // The player keeps its own reference to the descriptor once setDataSource returns,
                // so closing it here does not stop playback.
                afd.close();
            } else {
                File cached = cachedFileFor(item.getUri());
                // A downloaded copy in the audio cache is played when its file exists; otherwise
                // the player streams from the track's address.
                player.setDataSource(cached.exists() ? cached.getPath() : item.getUri());
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // An IOException from opening the asset or from setDataSource stops playback and
            // reports the track by name.
            fail(item);
        }
    }

    /**
     * The file a download of a URL track goes to
     *
     * @param uri Track address
     * @return Cache file of the track (it may not exist)
     */
    private File cachedFileFor(final String uri) {
        // A new empty map is enough because createPath depends only on the url and the shared
        // static cacheFolder.
        return new File(new AudioCacheMap().createPath(uri));
    }

    /**
     * Pause the playing track
     */
    private void pause() {
        // Pausing takes effect only while Playing; a player that is Preparing or already Paused is
        // left alone.
        if ((player != null) && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stop playback and release the player
     */
    private void stop() {
        // stop always broadcasts Stopped, even when nothing was loaded.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stop playback and broadcast an error naming the track
     *
     * @param item Track that could not be played
     */
    private void fail(final AudioItem item) {
        // Stopping first means the error broadcast follows the Stopped state broadcast.
        stop();
        final String title = item.getTitle();
        // Example: a track with an empty title is named by its uri in the message.
        final String name = ((title != null) && (title.length() > 0)) ? title : item.getUri();
        Intent intent = new Intent("com.valmetec.kirtan.broadcast.ERROR");
        intent.putExtra("com.valmetec.kirtan.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name));
        broadcast(intent);
    }

    /**
     * Release the player and forget the loaded item
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared goes false along with the player, so getDuration, getPosition and setPosition
        // never touch a released or null player.
        prepared = false;
        currentItem = null;
    }

    /**
     * Set the state, copy it to the playlist and broadcast it
     *
     * @param newState New playback state
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.setPlaybackState(newState);
        }
        Intent intent = new Intent("com.valmetec.kirtan.broadcast.STATE_CHANGED");
        // The state is sent as its enum name string.
        intent.putExtra("com.valmetec.kirtan.extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra("com.valmetec.kirtan.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    /**
     * Send a broadcast with the default category that every receiver filter asks for
     *
     * @param intent Broadcast intent
     */
    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // prepared is set before start, so position and duration queries work from the Playing
        // broadcast onward.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // When the playlist reports no next track, playback stops and the player is released.
        if ((playlist != null) && playlist.next(AdvanceReason.TRACK_COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        // With no loaded item, only the stop happens and no error is broadcast.
        if (currentItem != null) {
            fail(currentItem);
        } else {
            stop();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(final Playlist newPlaylist) {
        // Only the reference changes. currentIndex, playback order and repeat mode keep their old
        // values until updatePlaylist runs, so PLAY with -1 could start at the old playlist's
        // index.
        playlist = newPlaylist;
    }

    /**
     * Take the playlist's current index, playback order and repeat mode into the service state
     */
    void updatePlaylist() {
        if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
            playbackOrder = playlist.getPlaybackOrder();
            repeatMode = playlist.getRepeatMode();
        }
    }

    void setResumePending(final boolean pending) {
        resumePending = pending;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return Duration of the loaded track in ms, -1 when unknown
     */
    int getDuration() {
        // Example: while Preparing, prepared is false, so this returns -1 without querying the
        // player.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return Playback position in ms, -1 when unknown
     */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seek the loaded track and broadcast the new position
     *
     * @param ms Position in ms
     */
    void setPosition(final int ms) {
        if (prepared) {
            // The broadcast carries the requested ms, not a position read back from the player.
            player.seekTo(ms);
            Intent intent = new Intent("com.valmetec.kirtan.broadcast.POSITION_CHANGED");
            intent.putExtra("com.valmetec.kirtan.extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isTrackLoaded() {
        // True only after onPrepared; a player that is still Preparing counts as not loaded.
        return prepared;
    }

    /**
     * @return Title of the loaded track, or "" when none
     */
    String getNowPlayingText() {
        // Returns the title, not the name or the uri.
        return (currentItem != null) ? currentItem.getTitle() : "";
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(final RepeatMode mode) {
        // Sets both the service's copy and the playlist's so that they match.
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    /**
     * Should the first track start when the list is shown? Nothing in the app turns autoplay on.
     */
    boolean shouldAutoPlay() {
        return false;
    }

    /**
     * Should the first track start when the service is idle? Nothing in the app turns autoplay on.
     */
    boolean shouldAutoPlayWhenIdle() {
        return false;
    }

    /**
     * Set the AudioManager stream that the next player plays on
     *
     * @param streamType Stream type, e.g. AudioManager.STREAM_MUSIC
     */
    void setSoundType(final int streamType) {
        // Takes effect at the next playIndex, which creates the player; a player that is already
        // loaded keeps its stream.
        soundType = streamType;
    }
}
