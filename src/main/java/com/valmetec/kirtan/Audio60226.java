/*
 * Runs a list screen for one audio playlist: it shows the tracks in a ListView, binds to an audio
 * playback service and an audio cache service, and sends them command intents for play, pause,
 * stop, previous, next, caching and deleting. onCreate builds the controls and either asks a
 * playlist manager service to load a saved playlist or builds the bundled playlist at once;
 * onStart binds both services and registers three broadcast receivers, and onStop undoes each of
 * these. Shuffle and repeat choices are stored in shared preferences and pushed to both the local
 * playlist and the service side. Most actions check audioService and audioCacheService for null
 * and fall back to a toast or a plain intent when they are absent. A long-press menu per row
 * offers setting the track as a sound, sharing it and a track-info dialog that starts a background
 * metadata task.
 */
package com.valmetec.kirtan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Extending the ActionBarSherlock list activity makes the playlist the activity's own ListView, so
 * getListView and getListAdapter refer to it; the activity is also the click listener for the
 * transport buttons and the shuffle and repeat boxes wired up in onCreate.
 */
public class Audio60226 extends SherlockListActivity
    implements View.OnClickListener {

    // Loaded in onCreateDialog() and used in onPrepareDialog()
    private View trackInfoView;

    // Value used for key name in saved instance state
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_TASK_AUDIO_ITEM = "GettingTrackInfo";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_SHOUTCAST_METADATA = "TrackInfoShoutcast";

    // Value used for key name in saved instance state
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // Value used for key name in saved instance state
    private static final String SAVED_TRACK_INFO_VIEW_Y = "TrackInfoScrollY";

    // Value used for key name in saved instance state
    private static final String REFRESH_PENDING = "StartProgressWhenActionReady";

    // Value used for key name in saved instance state
    private static final String REFRESH_NEEDED = "NeedRefreshAction";

    // Value used for key name in saved instance state
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Value used for key name in saved instance state
    private static final String STATUS_TEXT = "StatusText";

    // Dialog ids
    static final int DIALOG_ABOUT = 0;
    /**
     * These ids go to showDialog and are switched on in onCreateDialog and onPrepareDialog; for
     * managed dialogs onCreateDialog runs once per id and onPrepareDialog runs every time the
     * dialog is shown.
     */
    static final int DIALOG_GET_TRACK_INFO = 2;
    /**
     * The context menu shows this progress dialog first; its onPrepareDialog branch is what starts
     * the metadata fetch for gettingTrackInfo.
     */
    static final int PROGRESS_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected picks the action from the group id alone, because every item's id
     * carries the long-pressed row position; each group therefore needs its own distinct value.
     */
    private static final int GROUP_CACHE_TRACK = 11;
    private static final int GROUP_DOWNLOAD_TRACK = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_CACHED_TRACK = 19;

    // App theme ID
    int themeId = -1;

    // Audio playlist
    Playlist playlist;

    // Title of current track
    private TextView trackTitle;

    // Button used to resume/start playback
    private ImageButton playButton;

    // Button used to pause playback
    private ImageButton pauseButton;

    // Time display for current track
    TextView timeCurrent;

    // Time display for total track time
    private TextView timeTotal;

    // Seek bar tracking progress of current track
    SeekBar seekBar;

    // String to display in the app title bar
    String statusText;

    // Broadcast receiver used for receiving playback state messages from
    // the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver used to get results of setting ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver used to receive playlist expansion results
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Background task
    private BackgroundTask backgroundTask;

    // Preferred player type
    private PlayerType playerType = PlayerType.STREAM;

    // Toaster
    private Toast toast = null;

    // Connected to the audio service?
    boolean connected = false;

    // Service connection bound?
    boolean serviceBound = false;

    // Cache service connection bound?
    boolean cacheBound = false;

    // Audio service object
    AudioService audioService;

    // Audio caching/downloading service object
    AudioCacheService audioCacheService;

    // Is the ringtone context menu item enabled?
    private boolean ringtoneEnabled = true;

    // Is the notification sound context menu item enabled?
    private boolean notificationEnabled = true;

    // Is the alarm sound context menu item enabled?
    private boolean alarmEnabled = true;

    // Is the share context menu item enabled?
    private boolean shareEnabled = true;

    // Is the share action enabled?
    private boolean shareActionEnabled = true;

    // Was playlist loaded
    boolean playlistLoaded = false;

    // Handler used for callbacks
    private final Handler handler = new Handler();

    // Audio item whose track info is being fetched
    AudioItem gettingTrackInfo;

    // Actionbar refresh button view
    private MenuItem refreshMenuItem;

    // To track screen orientation
    private int rotation = -1;

    // Is configuration changing?
    private boolean configChanging;

    // Helper for live stream info
    ShoutcastHelper shoutcast;

    // Task used to get track info
    MetadataCallback trackInfoTask;

    // Is a refresh pending until refresh action item is ready to use?
    private boolean refreshPending;

    // Is refresh needed? (if not then the refresh action item is not
    // shown)
    private boolean refreshNeeded;

    // Can the playlist be expanded?
    private boolean playlistExpandable;

    // Should the first track be checked for autoplay when the list is refreshed?
    boolean initialLoad;

    // Is a restore of the activity state pending until the service connects?
    boolean restorePending;

    // Ticker run while playback is paused
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable(this));

    // Is the current time shown on the next blink?
    boolean blinkVisible;

    // Update the seekbar every second
    Runnable seekBarUpdater = new ProgressUpdateRunnable(this);

    // Does the displayed track info scroll position need to be restored?
    boolean restoreTrackInfoScrollPosition = false;

    // Saved scroll position for displayed track info (in case of rotation)
    int trackInfoScrollY;

    // Is track info displayed?
    boolean showingTrackInfo = false;

    // Track info shown in the track info dialog
    String trackInfoTitle;
    /**
     * Each of these strings is written in onSaveInstanceState and read back in onCreate so the
     * dialog text survives recreation; a null or empty value hides its heading, line and text
     * views in onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Background image
    private ImageView backgroundImage;

    // Offset of the list positions in the playlist
    private int playlistOffset;

    // List state, used to restore position after activity is recreated from
    // background
    private Parcelable listState;

    // Shared theme provider
    private static ThemeProvider themeProvider = new ThemeProvider();

    // Is detail view enabled
    private static boolean enabled = true;

    // Connection to the audio service
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    // Connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);

    /**
     * Build the track label Used for show notes and the now playing message
     *
     * @param audioItem
     *            The audio item to use
     * @return The track label
     */
    private String buildTrackLabel(final AudioItem audioItem) {
        // The label is built in text and then passed as the argument to the listening_to string.
        // With title "T", artist "A" and no album or year, details becomes "A" and text becomes "T
        // (A)"; a null item leaves text empty and only the format string with an empty argument
        // comes back.
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.getTitle();
            if ((title != null) && (title.length() > 0)) {
                text = title;
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                // Join the available details with commas
                String details = "";
                // The artist starts the details only when non-empty; a null or empty artist leaves
                // details empty so the album or year can start it instead.
                if ((artist != null) && (artist.length() > 0)) {
                    details = artist;
                }
                if ((album != null) && (album.length() > 0)) {
                    // Each later part gets a ", " prefix only when something came before it, so
                    // artist "A", album "B", year "Y" gives "A, B, Y", while album "B" alone gives
                    // just "B".
                    details = (details.length() > 0) ? details + ", " + album : album;
                }
                if ((year != null) && (year.length() > 0)) {
                    details = (details.length() > 0) ? details + ", " + year : year;
                }
                // The parentheses are added only when at least one detail exists, so a title with
                // no artist, album or year stays bare.
                if (details.length() > 0) {
                    text = title + " (" + details + ")";
                }
                // The URI is appended after a space only for items that ask for it, and only on
                // this titled path; an untitled item already shows its URI through the else
                // branch, so it never appears twice.
                if (audioItem.shouldShareUri()) {
                    // Append attribution URL
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.getUri();
                }
            } else {
                // No title, use URL
                final String uri = audioItem.getUri();
                // With neither title nor URI the text stays empty.
                if ((uri != null) && (uri.length() > 0)) {
                    text = uri;
                }
            }
        }
        // The result is always the formatted listening_to string, even when text is empty, so
        // callers get a non-null value back.
        return getString(R.string.listening_to, text);
    }

    /**
     * Set a sound (alarm, notification or ringtone)
     *
     * @param index
     *            Playlist index
     * @param soundType
     *            Sound type (only {@link RingtoneManager#TYPE_ALARM},
     *            {@link RingtoneManager#TYPE_NOTIFICATION},
     *            {@link RingtoneManager#TYPE_RINGTONE} are valid)
     */
    private void setAsSound(final int index, final int soundType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and for ringtones a device with phone service. Only when all pass is
        // SetRingtoneService started; its result and error broadcasts go to setRingtoneReceiver,
        // which onStart registers.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        } else {
            // Media is available
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range position ends in the
                // could-not-get-item toast instead of reaching getItem.
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file to copy, so all three sound types are
                    // refused for it with the same message naming the chosen type.
                    if (audioItem.getType().isLiveStream()) {
                        // Cannot set live stream as a sound
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                               soundType == RingtoneManager.TYPE_RINGTONE) {
                        // On devices designed to only work on Wifi, show a
                        // message saying a ringtone cannot be set
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Make a copy of the file and set it as a ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist's folder and the RingtoneManager type travel as
                        // extras; startService returns at once, so nothing here waits for the copy
                        // or its outcome.
                        intent.putExtra("com.valmetec.kirtan.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valmetec.kirtan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.valmetec.kirtan.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    // Audio item is null
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refresh list when it is changed
     */
    void refreshList(final ListView list) {
        // Installs or updates the adapter, restores the scroll position saved by saveListPosition,
        // and on an initial load may start track 0; a null list makes the whole call a no-op.
        if (list != null) {
            if (getListAdapter() == null) {
                // The first call creates the adapter; later calls hand the existing adapter the
                // new playlist, so the ListView keeps the same adapter object and its scroll
                // state.
                setListAdapter(new PlaylistAdapter(this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Set list position
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // listIndex and listTop are the first visible row and its pixel offset written by
                // saveListPosition; both default to 0, which puts the list at its top. Saved
                // values 12 and -30 scroll row 12 so its top sits 30 px above the list's top edge.
                final int index = settings.getInt("listIndex", 0);
                final int topOfFirst = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, topOfFirst);
            }
            // Runs only while initialLoad is set and the service is present, and clears the flag
            // afterwards so the autoplay check happens once per load.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                // Should the first track autoplay?
                boolean playing = playlist.matches(audioService.getPlaylist());
                // Track 0 starts when the service always autoplays, or when it autoplays only
                // while idle and is not already on this playlist; playing here means the service's
                // playlist matches ours, not that audio is sounding.
                if (audioService.shouldAutoPlay() || (audioService.shouldAutoPlayWhenIdle() && !playing)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Update the shuffle icon Update the shuffle icon based on shuffle button
     * clicks and menu changes
     *
     * @param playbackOrder
     *            New shuffle state
     */
    void updateShuffleIcon(final PlaybackOrder playbackOrder) {
        ImageView shuffleIcon =
            (ImageView) findViewById(R.id.indicator_shuffle);
        // The icon is looked up on each call, so a missing view just skips the update; any order
        // other than SHUFFLE shows the off icon.
        if (shuffleIcon != null) {
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Set shuffle mode Set the playlist shuffle mode
     *
     * @param playbackOrder
     *            Playlist shuffle mode to set
     */
    private void setShuffleMode(final PlaybackOrder playbackOrder, final String msg) {
        // The local playlist takes the new order, and choosing SHUFFLE reshuffles it, so each
        // switch to shuffle gives a fresh order.
        if (playlist != null) {
            playlist.setPlaybackOrder(playbackOrder);
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's own playlist gets the same order, so playback and list stay in step even
        // when the service holds a different playlist object.
        if (serviceList != null) {
            serviceList.setPlaybackOrder(playbackOrder);
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                // Shuffle the audio service playlist only if
                // the new playlist is a different playlist
                boolean shuffle = true;
                if (playlist != null) {
                    // With no local playlist to compare against, shuffle stays true and the
                    // service's list is reshuffled.
                    shuffle = !serviceList.containsSameTracks(playlist);
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(playbackOrder);
        // The order is stored by enum name under PLAYLIST_MODE; getPlaylistMode reads it back, and
        // onCreate and expandPlaylist pass that value into PlaylistBuilder. commit writes
        // synchronously before returning.
        SharedPreferences settings = getSharedPreferences("com.valmetec.kirtan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the shuffle box click in onClick shows a toast.
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * Update the repeat icon Update the repeat icon based on shuffle button
     * clicks and menu changes
     *
     * @param repeatMode
     *            New repeat mode
     */
    void updateRepeatIcon(final RepeatMode repeatMode) {
        ImageView repeatIcon =
            (ImageView) findViewById(R.id.indicator_repeat);
        // Each RepeatMode has its own icon and any other value falls back to the off icon; a
        // missing view makes this a no-op.
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Set repeat mode Set the playlist repeat mode
     *
     * @param repeatMode
     *            Playlist repeat mode to set
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String msg) {
        // Unlike shuffle, the repeat mode goes to the service object itself as well as to the
        // local playlist, then to the icon and the REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.valmetec.kirtan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name, which getRepeatMode turns back into the enum with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * Show a message Display a brief message in a Toast
     *
     * @param msg
     *            Message to display in the Toast
     */
    private void showMessage(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is created on first use and reused afterwards, so repeated clicks change
            // the text of that one toast instead of creating a new one each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Update the play and pause buttons
     *
     * @param playing Is playback active?
     */
    void updatePlayButtons(final boolean playing) {
        // A playing service only counts when it plays this playlist; otherwise the play button
        // stays visible so the user can start this list. When both views are found, exactly one of
        // the two buttons is visible after the call.
        boolean actualPlaying = false;
        if (playing) {
            if (isPlayingPlaylist()) {
                actualPlaying = true;
            }
        }

        // Update play button
        if (playButton == null) {
            // The button is looked up once and kept in the field; onCreate fills the same field,
            // so this lookup only matters if onCreate found nothing.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actualPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actualPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start playback with the given track
     *
     * @param index
     *            Track position to play
     */
    private void playTrack(final int index) {

        // The index is set on the local playlist before the service receives it, so the playlist
        // handed over already has this track current.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so the adapter must already be set by refreshList;
        // a null item skips playback entirely.
        AudioItem audioItem =  (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null) {
            // Start playback
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                // The play action, built from the service's own action and class, is sent by
                // startService, which delivers it whether or not the activity is bound yet.
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                intent.putExtra("com.valmetec.kirtan.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the field makes the next updateSeekBar look the view up again and fill
                // it with the service's now-playing text.
                trackTitle = null;
                // When not connected the activity also binds with the same intent and sets
                // serviceBound, which onStop checks before unbinding; when connected, the seek bar
                // is refreshed right away.
                if (!connected) {
                    serviceBound = true;
                    bindService(intent, audioServiceConnection,
                                BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the text of the total audio time
     * Sets the string to display in the total time text view.
     *
     * @param totalTime
     *            Total time string
     */
    private void setTotalTime(final String totalTime) {
        // The view is looked up lazily and kept; a missing view means the total time is silently
        // not shown.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * Convert type to a localized string
     *
     * @param type Sound type
     * @return Localized sound type name
     */
    private String getSoundTypeName(final int type) {
        String typeName = "";
        // Only the three RingtoneManager types are accepted and any other value throws
        // IllegalArgumentException; setAsSound, the only caller, passes only these three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Set the text of the current audio time
     * Sets the string to display in the current time text view.
     *
     * @param currentTime
     *            Current time string
     */
    void setCurrentTime(final String currentTime) {
        // Lazy lookup like setTotalTime; onStop does not clear this field, so the cached view is
        // reused across restarts.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * Update the song title in the action bar
     * @param title New title
     */
    final void setTrackTitle(final String title) {
        // statusText is kept even when the view is missing, so onSaveInstanceState can store it
        // and onCreate can show it again after recreation.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(statusText);
        }
    }

    /**
     * Expand the playlist with the playlist manager service and use it to
     * repopulate the list
     */
    final void expandPlaylist() {

        // Builds a fresh playlist from the bundled path, hands it to the playlist manager and asks
        // that service to expand it with four resource arrays; the outcome comes back as one of
        // the broadcasts playlistManagerReceiver listens for.
        Intent intent = new Intent("com.valmetec.kirtan.Audio60226.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio60226_PlaylistManager.class);

        // This local variable shadows the playlist field, so the field and the visible list are
        // left unchanged until the expanded result arrives.
        Playlist playlist = new PlaylistBuilder(this)
            .withPath("Audio60226/playlist_458770_492409_60226")
            .withLoadPolicy(LoadPolicy.AUTOMATIC)
            .withPlaybackOrder(getPlaylistMode())
            .withRepeatMode(getRepeatMode())
            .withOwner(getClass().getName())
            .build();
        if (playlist != null) {
            // The playlist is passed through static state on the manager rather than in the
            // intent, so setCurrentPlaylist has to run before startService.
            Audio60226_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio60226_track_files);
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio60226_track_titles);
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio60226_track_descriptions);
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio60226_track_types);
            // The same json file name is used by onCreate's LOAD request and by savePlaylistFile,
            // so all three requests act on one stored playlist.
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.FILENAME", "Audio60226_playlist.json");
            intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu is not built yet, showRefreshSpinner only sets refreshPending
            // and onCreateOptionsMenu shows the spinner later.
            showRefreshSpinner();
        } else {
            // Without a built playlist the list is refilled from the current field, which restores
            // the scroll position saved just before the refresh.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Get the repeat mode The playlist repeat mode is saved to a preference.
     * The preference is used if found. If the preference is not found,
     * then the repeat mode is taken from the playlist. If the playlist
     * is not available, then the repeat mode is taken from the audio service.
     * If the audio service is not available, then the repeat mode is set to
     * "off".
     */
    final RepeatMode getRepeatMode() {
        // The stored string defaults to the name of OFF, and valueOf maps it back to the enum, so
        // the preference has to hold an exact constant name such as ALL_TRACKS.
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.valmetec.kirtan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String repeatModeStr = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Get the playlist mode The playlist mode is saved to a preference. The
     * preference is used if found. If the preference is not found, then
     * the playlist mode is taken from the playlist. If the playlist
     * is not available, then the playlist mode is taken from the audio service.
     * If the audio service is not available, then the playlist mode
     * is set to "sequential"
     */
    final PlaybackOrder getPlaylistMode() {
        // Same scheme as getRepeatMode: the PLAYLIST_MODE preference defaults to SEQUENTIAL's name
        // and valueOf turns it back into a PlaybackOrder.
        PlaybackOrder playbackOrder = null;
        SharedPreferences settings = getSharedPreferences("com.valmetec.kirtan.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String playbackOrderStr = settings.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
            playbackOrder = PlaybackOrder.valueOf(playbackOrderStr);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.getPlaybackOrder();
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Save the playlist position
     */
    private void saveListPosition() {
        // Records the first visible row and its top edge; a partly scrolled row has a negative
        // top, for example -30 when 30 px are hidden, which lets refreshList restore the exact
        // pixel position.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no rows laid out, getChildAt returns null and the offset is stored as 0.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The playback state name and current index are stored beside the scroll
                    // position only when a playlist exists; nothing in these methods reads them
                    // back.
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Is a track from this playlist playing?
     *
     * @return True if a track in the playlist is playing, false otherwise
     */
    final boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and matches says the service's
        // playlist is this one; it says nothing about whether audio is actually running.
        boolean rc = false;
        if (audioService != null) {
            if (playlist != null) {
                rc = playlist.matches(audioService.getPlaylist());
            }
        }
        return rc;
    }

    /**
     * Does this device have phone service?
     *
     * @return True if the device has phone service, false otherwise
     */
    private boolean hasPhoneService() {
        // Starts at true, so a missing TelephonyManager counts as having phone service; only a
        // device that reports PHONE_TYPE_NONE is treated as lacking it. The answer hides the
        // ringtone menu entry and refuses ringtones in setAsSound.
        boolean result = true;
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMan != null) {
            int telType = telMan.getPhoneType();
            if (telType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Create an intent used to start a share activity
     *
     * @return An intent to start a share activity
     */
    private Intent createShareIntent() {
        // Prefers what the service has loaded, then the playlist's current item, then a generic
        // line naming the themed app title, so the share text is not left empty.
        String text = "";
        if ((audioService != null) && audioService.isTrackLoaded()) {
            // Get name and description of current audio item
            String title = audioService.getNowPlayingText();
            // The no_track placeholder text is filtered out so it is never shared as if it were a
            // track name.
            if ((title != null) && (title.length() > 0) &&
                !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            // The attribution URI is added even when the title was unusable, in which case it
            // becomes the whole text without a leading space.
            if ((audioItem != null) && audioItem.shouldShareUri()) {
                // Append attribution URL
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Get name and description of selected audio item
            text = buildTrackLabel(playlist.getCurrentItem());
        }
        // Reached when the service gave no usable title or URI and no playlist item was selected,
        // which getCurrentIndex reports as -1.
        if (text.length() == 0) {
            // Could not get a message from the playlist or the audio
            // so use a generic one
            text = getString(R.string.listening_to, ThemeHelper.getTitle(this, themeId));
        }
        // A plain-text ACTION_SEND intent, used both by the share action provider in
        // onCreateOptionsMenu and by the share menu item.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        return sendIntent;
    }

    /**
     * Show the refresh progress spinner
     */
    private void showRefreshSpinner() {
        // The action view can only be set once onCreateOptionsMenu has found the refresh item;
        // before that the request is remembered in refreshPending and replayed there.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Hide the progress spinner
     */
    final void hideRefreshSpinner() {
        // refreshPending is cleared even when no menu item exists, so a menu built later does not
        // show a spinner for a refresh that has already ended.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Update the seek bar
     */
    final void updateSeekBar() {
        // Looked up fresh on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled unless the service is playing this playlist, so dragging it
            // cannot seek a track from another list.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // Max and progress both use the service's values, so the thumb sits at
                    // position divided by duration; a position or duration of -1 is shown as 0:00
                    // instead of being formatted.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitle == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentTimeVal = audioService.getPosition();
                    if (currentTimeVal != -1) {
                        seekBar.setProgress(currentTimeVal);
                        setCurrentTime(TimeFormat.format(currentTimeVal));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTimeVal = audioService.getDuration();
                    if (totalTimeVal != -1) {
                        setTotalTime(TimeFormat.format(totalTimeVal));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While audio is playing, seekBarUpdater is posted one second out; a paused or
                    // stopped track gets no further updates from this call.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call that reaches here, replacing the
                // previous one, and the play and pause buttons are synced to the service state.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the playlist file
     */
    final void savePlaylistFile() {
        // Hands the playlist to the manager through its static setter, then starts a SAVE request
        // for the shared json file; onStop calls this when the playlist is expandable and no save
        // is already running.
        Intent intent = new Intent("com.valmetec.kirtan.Audio60226.PlaylistManager.action.SAVE", null, this,
                                   Audio60226_PlaylistManager.class);
        intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.FILENAME", "Audio60226_playlist.json");
        Audio60226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Is the track with the given URI in the audio cache?
     *
     * @param uri Track URI
     * @return True if a cached file exists for the track
     */
    boolean isCached(final String uri) {
        // Short-circuits on a missing service or a null or empty URI before asking the service for
        // the cache path, then checks that a file exists at that path.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
               new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hand a new playlist to the audio service, keeping the current track
     * selected when the service plays from the same playlist
     *
     * @param newList The new playlist
     */
    void updateServicePlaylist(final Playlist newList) {
        // Does nothing unless both the service and the new list exist; when the service has no
        // playlist yet, the new list is simply handed over.
        if ((audioService != null) && (newList != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // When the service's playlist isEqualTo ours, the remapping below is skipped and
                // only the playback state is copied.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newList)) {
                        // A service playing a playlist that the new list does not match keeps its
                        // own playlist, because this return comes before setPlaylist.
                        return;
                    }
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the track the
                    // service reports as current; otherwise the track is searched for in the new
                    // list. A service at index 4 whose track sits at index 6 in the new list ends
                    // up selecting 6.
                    if ((currentTrackIndex == -1) ||
                        !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrackIndex),
                                               audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newList.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                // Look for same URL in the new playlist
                                currentTrackIndex = newList.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's selection unchanged instead
                    // of failing.
                    if (newList.isValidIndex(currentTrackIndex)) {
                        // Select the current track
                        newList.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes over the service's playback state so its rows reflect what
                // the service is doing.
                newList.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newList);
            audioService.updatePlaylist();
        }
    }

    /**
     * Stop the progress ticker and show the current time
     */
    void stopProgressTicker() {
        // Removes the pending tick, clears running and forces the time label visible again;
        // nothing happens until timeCurrent has been looked up.
        if ((progressTicker != null) && (timeCurrent != null)) {
            progressTicker.handler.removeCallbacks(progressTicker.tick);
            progressTicker.running = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start the progress ticker if it is not running
     */
    void startProgressTicker() {
        // The running flag prevents posting a second tick while one is pending, which would make
        // the ticker fire twice per interval.
        if (progressTicker != null) {
            if (!progressTicker.running) {
                progressTicker.handler.postDelayed(progressTicker.tick, progressTicker.interval);
                progressTicker.running = true;
            }
        }
    }

    /**
     * Get the audio stream this screen controls
     *
     * @return The stream type the audio service plays on
     */
    static int getSoundType() {
        // Matches the stream passed to setVolumeControlStream in onCreate, so the hardware volume
        // keys adjust the same stream.
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * The track info fetch is over
     */
    void resetStaticMetadata() {
        // With both cleared, onSaveInstanceState stores no audio item and onCreate's maxAge check
        // sees no fetch in progress.
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Hide the action bar's indeterminate progress
     */
    void stopProgressBar() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Show the service's now playing text when it plays this playlist
     */
    void updateStatusBar() {
        // isPlayingPlaylist returning true implies audioService is non-null, which the second
        // operand relies on.
        if (isPlayingPlaylist() && audioService.isTrackLoaded()) {
            setTrackTitle(audioService.getNowPlayingText());
        }
    }

    /**
     * Restore the activity state saved for a restore. Nothing in the app saves such a state, so
     * there is nothing to restore.
     */
    void restoreActivity() {
    }

    /**
     * Drop the saved restore state, so a restore happens once
     */
    void dropRestoreInfo() {
        // Clearing the flag makes the restore happen at most once.
        restorePending = false;
    }

    /**
     * Fill the track info artwork. The track info dialog has no artwork view, so nothing is shown.
     */
    void setTrackArtwork() {
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The hook runs before super, which finishes the activity.
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the service this playlist first, then asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.updatePlaylist();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
                        intent.putExtra("com.valmetec.kirtan.extra.TRACK_INDEX",
                                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.valmetec.kirtan.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Analytics.trackEvent("Audio", "Play", "Audio60226");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop only send the action; the buttons are not toggled here,
                        // and updatePlayButtons runs from updateSeekBar.
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on another playlist or none, previous and next only move
                    // the local selection and redraw the rows, so nothing starts playing.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Move back in the playlist but don't play anything
                            playlist.previous();
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // Advance the playlist but don't play anything
                            playlist.next(AdvanceReason.MANUAL);
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // The new state is chosen from the stored preference rather than the icon, so
                    // the toggle stays correct even if the icon was not updated.
                    if (getPlaylistMode() == PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(PlaybackOrder.SHUFFLE,
                                        getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaybackOrder.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per
                    // click, each with its own toast.
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean rc = true;
        // onCreateContextMenu stores the row's list position as the item id; adding playlistOffset
        // turns it into a playlist index, so row 2 with offset 0 is track 2. An id of -1 goes
        // straight to super.
        final int index = item.getItemId();
        if (index != -1) {
            final int pos = index + playlistOffset;
            switch (item.getGroupId()) {

                case GROUP_RINGTONE:
                    // Each enabled flag is checked again here as well as when the menu is built.
                    if (ringtoneEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case GROUP_SHARE:
                    // Unlike the action bar share, this shares the long-pressed track, not the one
                    // the service is playing.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                // Same generic fallback as createShareIntent, using the themed app
                                // title.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                                     ThemeHelper.getTitle(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            // Launch intent
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // Storing the item and showing the progress dialog is all that happens
                            // here; the PROGRESS_GET_TRACK_INFO branch of onPrepareDialog reads
                            // gettingTrackInfo and starts the fetch.
                            gettingTrackInfo = audioItem;
                            showDialog(PROGRESS_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    // Both play groups start the same playTrack path and log the same analytics
                    // event.
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio60226");
                    break;
                case GROUP_PLAY_STREAM:
                    playTrack(pos);
                    Analytics.trackEvent("Audio", "Play", "Audio60226");
                    break;
                case GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service is on this playlist and the
                            // pressed row is its current track, so a long-press on any other row
                            // does nothing.
                            final boolean playlistActive = playlist.matches(audioService.getPlaylist());
                            if (playlistActive && playlist.isCurrentIndex(pos)) {
                                audioService.updatePlaylist();
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                           audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            final boolean playlistActive = playlist.matches(audioService.getPlaylist());
                            if (playlistActive && playlist.isCurrentIndex(pos)) {
                                audioService.updatePlaylist();
                                audioService.setResumePending(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                           audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_RESET:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean saved = false;
                            // Saved progress is reset to 0 in the cache service, and when the row
                            // is the service's current track the service position is rewound too;
                            // the rows redraw only if something was reset.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                                audioService.updatePlaylist();
                                audioService.setResumePending(false);
                                audioService.setPosition(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                                }
                                saved = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                                    saved = true;
                                }
                            }
                            if (saved) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        // Non-cacheable items and live streams are skipped. Caching and
                        // downloading differ only in the last download argument and the AUTOPLAY
                        // extra: true for caching, false for downloading.
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                                           false, true);
                            } else {
                                // Without a bound cache service the request goes by intent, which
                                // starts the cache service if needed.
                                Intent intent = new Intent("com.valmetec.kirtan.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valmetec.kirtan.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio60226");
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                                           false, false);
                            } else {
                                Intent intent = new Intent("com.valmetec.kirtan.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.valmetec.kirtan.extra.FROM_URI",
                                                audioItem.getUri());
                                intent.putExtra("com.valmetec.kirtan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_CACHE:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; unlike the other cache actions
                        // there is no intent fallback, so nothing happens before it connects.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_CACHED_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // Deleting falls back to a DELETE intent when the cache service is
                                // not bound.
                                Intent intent =
                                    new Intent("com.valmetec.kirtan.AudioCache.action.DELETE",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.valmetec.kirtan.extra.FROM_URI",
                                                audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Group ids not handled above go to the superclass.
                    rc = super.onContextItemSelected(item);
                    break;
            }
        } else {
            rc = super.onContextItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before any findViewById below, or every lookup returns
        // null.
        setContentView(R.layout.audio_list);

        // Inflate the music controls view
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is given the music_controls layout before inflating; setInflatedId with NO_ID
        // lets the inflated root keep its own layout id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // Problem inflating the music controls
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        String color = "#bebebe";
                        // Short colour forms are widened by doubling each character, so "#abc"
                        // becomes "#aabbcc" and "#abcd" becomes "#aabbccdd"; the literal here has
                        // length 7, so it takes the default branch unchanged.
                        if (color.charAt(0) == '#') {
                            switch (color.length()) {
                                case 4:
                                case 5:
                                    // Convert short RGB values (#RGB or #RGBA)
                                    // to longer values (#RRGGBB or #RRGGBBAA)
                                    String newColor = "#";
                                    for (int i = 1; i < color.length(); i++) {
                                        char ch = color.charAt(i);
                                        newColor += ch;
                                        newColor += ch;
                                    }
                                    color = newColor;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A string parseColor rejects throws IllegalArgumentException, which is
                        // caught so the title keeps its layout colour.
                        titleText.setTextColor(Color.parseColor(color));
                    } catch (IllegalArgumentException iae) {
                        // Could not parse color
                    }
                }
            }
        }

        // The play and pause views are cached in the fields that updatePlayButtons reuses; the
        // other controls only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        final View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Start analytics tracking
        Analytics.start(this);

        // Set theme
        if (themeId == -1) {
            // -1 marks a theme not yet loaded, so the id is read once and then kept.
            themeId = ThemeHelper.getThemeId(this);
        }
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            // The classic style is applied to the action bar first and the selected theme second.
            ThemeHelper.applyStyle(mActionBar, false, themeProvider.load(this, "classic"));
            ThemeHelper.applyTheme(this, mActionBar, themeId);
        }

        // Register context menu for main list
        ListView mainList = getListView();
        // Without this registration long-pressing a row would not call onCreateContextMenu.
        registerForContextMenu(mainList);

        // Set background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageUtil.setImage(backgroundImage,
                               getResources(), R.drawable.audio60226_background_image);
        }

        // Set background frosting (for maximum readability)
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // The colour is an ARGB int whose top byte 0x7f is the alpha, so the frosting layer
            // lets about half of the background image show through.
            frostingView.setBackgroundColor(0x7f333333);
        }

        if (savedInstanceState != null) {
            // These keys are written in onSaveInstanceState; a restored statusText is shown at
            // once instead of waiting for the service.
            showingTrackInfo = savedInstanceState.getBoolean(IS_SHOWING_TRACK_INFO);
            gettingTrackInfo = savedInstanceState.getParcelable(TRACK_INFO_TASK_AUDIO_ITEM);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_METADATA);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_VIEW_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Starting false means the autoplay check in refreshList is skipped here, including for
        // the bundled playlist built below.
        initialLoad = false;

        // Three paths: a manager already loading leaves the flags and spinner to follow it; an
        // expandable playlist sends a LOAD request; otherwise the bundled playlist is built and
        // shown at once.
        if (!Audio60226_PlaylistManager.isLoading(this)) {
            // Check for playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Load the saved playlist
                refreshNeeded = true;
                // While track info is showing or being fetched maxAge stays 0; otherwise it is 24
                // * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && (gettingTrackInfo == null)) {
                    // Saved playlist is valid for one day
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                // The LOAD result is a broadcast to playlistManagerReceiver, which onStart
                // registers after onCreate returns.
                Intent intent = new Intent("com.valmetec.kirtan.Audio60226.PlaylistManager.action.LOAD", null, this,
                                           Audio60226_PlaylistManager.class);
                intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.FILENAME", "Audio60226_playlist.json");
                intent.putExtra("com.valmetec.kirtan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            } else {
                // Use built-in playlist
                playlist = new PlaylistBuilder(this)
                    .withPath("Audio60226/playlist_458770_492409_60226")
                    .withContext(this)
                    .withLoadPolicy(LoadPolicy.AUTOMATIC)
                    .withPlaybackOrder(getPlaylistMode())
                    .withRepeatMode(getRepeatMode())
                    .withOwner(getClass().getName())
                    .build();
                // The bundled path fills the list straight away, and refreshList restores the
                // saved scroll position.
                refreshList(mainList);
            }
        } else {
            // The playlist manager is already loading the playlist
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out again; after recreation they were
                // already restored from the bundle above.
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio60226_PlaylistManager.isExpanding(this)) {
                // Show refresh action item
                showRefreshSpinner();
            }
        }

        // Volume keys now control the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.init();

        MediaSession.register(this);

        // Get screen orientation
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is read from the default display once, at creation.
        Display d = w.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // For a ListView the menu info is an AdapterContextMenuInfo, whose position is relative to
        // the list's adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Playlist position relative to scrolling list
        final int index = info.position;

        // Absolute position in playlist
        final int pos = index + playlistOffset;

        // Entries are added only for a valid playlist position, and every item id is
        // info.position, which onContextItemSelected maps back to a playlist index.
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    // View menu title when long-clicking a track
                    menu.setHeaderTitle(audioItem.getTitle());
                    // The track info entry needs a real item; without one the menu uses the
                    // generic header and leaves this entry out.
                    menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // View menu title when long-clicking a track
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is hidden on devices without phone service, matching the
                // refusal in setAsSound.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(GROUP_RINGTONE, info.position, 0,
                             R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION, info.position, 0,
                             R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ALARM, info.position, 0,
                             R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, info.position, 0,
                             R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.createAboutDialog(this);
                break;
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it on each
            // showing, while this method runs only once per dialog id.
            case DIALOG_GET_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                       .setOnCancelListener(new DialogCancelListener(this));
                dialog = builder.create();
                break;
            case PROGRESS_GET_TRACK_INFO:
                // The progress dialog spins indefinitely; cancelling it goes to
                // TrackInfoCancelListener.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new TrackInfoCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets its intent from createShareIntent when the menu is built, with a
        // history file name for its recent-targets list.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            // Remove the share action item from the actionbar
            menu.removeItem(R.id.share);
        }

        // Apply theme to the options menu
        ThemeHelper.styleMenu(inflater, menu);

        // Get reference to refresh action item
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // Without a refresh item, showRefreshSpinner just sets refreshPending and never
            // touches a view.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);

        super.onDestroy();

        // A running metadata task is cancelled so it does not report into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        // Dropping both drawables releases the background bitmap with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView lv, final View v, final int position, final long id) {

        // Playlist position relative to scrolling list
        final int pos = playlistOffset + position;
        // A negative playlist position is ignored, though the click still goes to super.
        if (pos >= 0) {
            playTrack(pos);
            Analytics.trackEvent("Audio", "Play", "Audio60226");
        }
        super.onListItemClick(lv, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean mediaControlsRc = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                mediaControlsRc = true;
                break;
            // The list position is saved before expanding so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio60226");
                Analytics.reportEvent("Audio", "Refresh", null);
                mediaControlsRc = true;
                break;
            case R.id.share:
                Intent sendIntent = createShareIntent();
                if (sendIntent != null) {
                    // Launch intent
                    startActivity(sendIntent);
                }
                mediaControlsRc = true;
                break;
            // The shuffle entries leave mediaControlsRc false, so the item is still offered to
            // ThemeHelper and then to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists; otherwise the item falls
                // through to ThemeHelper.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    mediaControlsRc = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    mediaControlsRc = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    mediaControlsRc = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                mediaControlsRc = true;
                break;
            default:
                break;
        }

        // Items not handled above are offered to ThemeHelper before the superclass.
        if (!mediaControlsRc) {
            mediaControlsRc = ThemeHelper.handleMenuItem(this, item);
        }

        if (mediaControlsRc) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);

        super.onPause();
        // The list position is saved on every pause, so refreshList can restore it after the
        // activity comes back.
        saveListPosition();

        // During a configuration change onRetainNonConfigurationInstance runs after onPause, so
        // clearing here leaves configChanging true only while a recreation is under way.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GET_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set and the inflated view exists.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        // A null or empty title shows the track_has_no_title text instead of a
                        // blank line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            trackTitleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            trackTitleText.setText(trackInfoTitle);
                        }
                    }
                    View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The heading, line and text views are shown or hidden together, so an empty
                    // value leaves no orphan label; the same pattern repeats for album, year,
                    // shoutcast and description.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.GONE);
                        }
                        if (trackArtistText != null) {
                            trackArtistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackArtistHeading != null) {
                            trackArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistLine != null) {
                            trackArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtistText != null) {
                            trackArtistText.setText(trackInfoArtist);
                            trackArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbumText != null) {
                            trackAlbumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackAlbumHeading != null) {
                            trackAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumLine != null) {
                            trackAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbumText != null) {
                            trackAlbumText.setText(trackInfoAlbum);
                            trackAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.GONE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.GONE);
                        }
                        if (trackYearText != null) {
                            trackYearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackYearHeading != null) {
                            trackYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackYearLine != null) {
                            trackYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYearText != null) {
                            trackYearText.setText(trackInfoYear);
                            trackYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackShoutcastText != null) {
                            trackShoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackShoutcastHeading != null) {
                            trackShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcastLine != null) {
                            trackShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcastText != null) {
                            trackShoutcastText.setText(trackInfoShoutcast);
                            trackShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackDescriptionText != null) {
                            trackDescriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (trackDescriptionHeading != null) {
                            trackDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionLine != null) {
                            trackDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDescriptionText != null) {
                            trackDescriptionText.setText(trackInfoDescription);
                            trackDescriptionText.setVisibility(View.VISIBLE);
                            // The scroll runnable is posted rather than run now, so it executes
                            // after the pending layout pass has sized the ScrollView's content.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                            }
                        }
                    }
                }
            }
        } else if (id == PROGRESS_GET_TRACK_INFO) {
            // The fetch is chosen by item type: ShoutcastTask for live streams,
            // MetadataExtractTask for bundled assets and UrlTrackInfoTask for other URIs. Each
            // stores itself in trackInfoTask so onDestroy can cancel it.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    // Get track info for live streams
                    TrackInfoShoutcastCallback shoutcastCallback =
                        new TrackInfoShoutcastCallback(this, audioItem);
                    ShoutcastTask theTrackInfoTask =
                        new ShoutcastTask(shoutcastCallback);
                    trackInfoTask = theTrackInfoTask;
                    theTrackInfoTask.execute(audioItem.getUri());
                    gettingTrackInfo = audioItem;
                } else {
                    // Get track info for local files or normal streaming tracks
                    MediaMetadataCallbackListener trackInfoCallback = new MediaMetadataCallbackListener(this, audioItem);
                    // An asset path is prefixed with the playlist folder when one is set, so
                    // folder "f" and URI "t.mp3" open "f/t.mp3", while an empty folder opens
                    // "t.mp3".
                    if (audioItem.isAsset()) {
                        // Assets have local track info
                        MetadataExtractTask theTrackInfoTask =
                            new MetadataExtractTask(trackInfoCallback);
                        trackInfoTask = theTrackInfoTask;
                        try {
                            String fileName = audioItem.getUri();

                            // Get the full path to the file
                            final String folder = playlist.getFolder();
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            // Audio file is an asset
                            theTrackInfoTask.execute(getAssets().openFd(fileName));

                            gettingTrackInfo = audioItem;
                        } catch (IOException e) {
                            // Handle problem
                            e.printStackTrace();
                            // On an open failure both fields are cleared and the error runnable is
                            // posted, so the error is shown after onPrepareDialog returns rather
                            // than in the middle of it.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this,
                                                                        audioItem));
                            }
                        }
                    } else {
                        // Get track info for tracks at a URL
                        UrlTrackInfoTask theTrackInfoTask =
                            new UrlTrackInfoTask(trackInfoCallback);
                        // Like the live stream branch, the task is started with the URI string.
                        trackInfoTask = theTrackInfoTask;
                        theTrackInfoTask.execute(audioItem.getUri());
                        gettingTrackInfo = audioItem;
                    }
                }
            } else {
                // With no item to fetch, the error runnable is posted and the event is reported to
                // analytics.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.reportEvent("Audio",
                                      "Show Track Info",
                                      "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ABOUT) {
            DialogFactory.prepareAboutDialog(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Check shuffle mode in shuffle menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // The submenus are checked from the stored preferences each time the menu is shown, so
        // they match changes made with the shuffle and repeat boxes.
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = null;
                final PlaybackOrder playbackOrder = getPlaylistMode();
                if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check repeat mode in repeat menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem repeatItem = null;
                RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                // Any repeat value without its own entry checks the off item.
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The restart hook runs only for expandable playlists.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The list state is held until onResume, so it can be applied once the list is showing
        // again.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The saved list state is applied once and cleared, so later resumes keep whatever
        // position the user has scrolled to.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list's scroll state goes into the bundle under listState, which
        // onRestoreInstanceState reads back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The item being fetched is stored only when one exists; onCreate then uses its presence
        // to keep maxAge at 0.
        if (gettingTrackInfo != null) {
            outState.putParcelable(TRACK_INFO_TASK_AUDIO_ITEM, gettingTrackInfo);
        }
        outState.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView, and only while track info
        // is showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView =
                    trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_VIEW_Y, trackInfoScrollY);
                }
            }
        }
        // Track info strings are saved even when the dialog is closed, so the next showing has the
        // same values.
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_METADATA, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(REFRESH_PENDING, refreshPending);
        outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityHooks.onStart(this);

        // Apply theme to the action bar
        ActionBar actionBar = getSupportActionBar();
        ThemeHelper.applyBackground(actionBar, themeId);

        // The preferred player type is read again on every start, so a changed setting takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!connected && !serviceBound) {
            serviceBound = true;
            Intent intent = new Intent("com.valmetec.kirtan.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.valmetec.kirtan.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound) {
            // The cache service is bound separately and tracked by its own flag.
            cacheBound = true;
            bindService(new Intent("com.valmetec.kirtan.AudioCache.action.START", null, this,
                                   AudioCacheService.class),
                        cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // Register AudioService broadcast receiver
            IntentFilter filter =
                new IntentFilter("com.valmetec.kirtan.broadcast.STATE_CHANGED");
            filter.addAction("com.valmetec.kirtan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valmetec.kirtan.broadcast.POSITION_CHANGED");
            filter.addAction("com.valmetec.kirtan.broadcast.TRACK_CHANGED");
            filter.addAction("com.valmetec.kirtan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register SetRingtone broadcast receiver
            IntentFilter filter =
                new IntentFilter("com.valmetec.kirtan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valmetec.kirtan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register playlist manager broadcast receiver
            IntentFilter filter =
                new IntentFilter("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valmetec.kirtan.Audio60226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case this leaves the bar disabled until a
        // later call.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Audio60226_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (backgroundTask != null) {
            // A running background task is cancelled and dropped so it cannot report to a stopped
            // activity.
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinds once a bind was asked for, even if the connection has not arrived yet. Both
        // flags are reset so the next onStart binds again.
        if (connected || serviceBound) {
            unbindService(audioServiceConnection);
            connected = false;
            serviceBound = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // The three receivers registered in onStart are removed in the same way, each guarded by
        // its null check.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Both views are cleared so updateSeekBar and the next track title lookup find them again
        // after a restart.
        trackTitle = null;
        seekBar = null;
        // This also clears refreshPending, so a spinner does not reappear after the activity
        // returns.
        hideRefreshSpinner();

        ActivityHooks.onStop(this);

        Analytics.stop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
