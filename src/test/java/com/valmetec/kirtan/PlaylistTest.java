/*
 * Tests how Audio60226 gets its playlist: expanded from the bundled folder, saved to a file in app
 * storage, loaded from that file when its timestamp is recent, and refreshed on demand. The
 * playlist manager service reports each step as a broadcast. A fresh Device per test runs the
 * manager's intents, and the helpers read rows from the adapter and broadcast actions from the
 * shadow application. The last two tests start the manager directly to check its error broadcasts.
 */
package com.valmetec.kirtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The bundled, expanded, saved and refreshed playlist, through the screen and the playlist
 * manager as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manager actions and broadcasts are named PREFIX plus action. or broadcast. followed by a
     * name.
     */
    private static final String PREFIX = "com.valmetec.kirtan.Audio60226.PlaylistManager.";
    private Device device;

    @Before
    public void setUp() {
        // A new Device per test, so each test has fresh service instances and media hooks.
        device = new Device();
    }

    private ActivityController<Audio60226> start() {
        ActivityController<Audio60226> controller = Robolectric.buildActivity(Audio60226.class).setup();
        // Delivers the manager work the screen started, such as expanding and saving.
        device.run();
        return controller;
    }

    private static List<String> rows(final Audio60226 screen) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private File savedFile() {
        return device.app.getFileStreamPath("Audio60226_playlist.json");
    }

    /**
     * Writes a one-track saved list whose timestamp sets its age; the screen uses it only when
     * that age is accepted.
     */
    private void writeSaved(final long timestamp) throws Exception {
        JSONObject json = new JSONObject().put("id", "60226").put("name", "Saved").put("timestamp", timestamp)
            .put("settings", new JSONObject().put("folder", "Audio60226"))
            .put("tracks", new org.json.JSONArray().put(new JSONObject().put("uri", "track2.ogg")
                .put("title", "Saved Track").put("type", "asset")));
        try (FileOutputStream out = new FileOutputStream(savedFile())) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            // Strips the prefix, so a recorded action reads as, for example, PLAYLIST_SAVED or
            // ERROR.
            actions.add(intent.getAction().replace(PREFIX + "broadcast.", ""));
        }
        return actions;
    }

    @Test
    public void builtInListShowsTheBundledTracksFromTheirFolder() {
        Audio60226 screen = start().get();
        // Replaces the loaded list with one built from the bundled file, then redraws the rows
        // from it.
        screen.playlist = new PlaylistBuilder(screen).withPath("Audio60226/playlist_458770_492409_60226")
            .withContext(screen).withLoadPolicy(LoadPolicy.AUTOMATIC).withPlaybackOrder(PlaybackOrder.SEQUENTIAL)
            .withRepeatMode(RepeatMode.OFF).withOwner(Audio60226.class.getName()).build();
        screen.refreshList(screen.getListView());
        assertEquals(List.of("Morning Raga", "Evening Bhajan"), rows(screen));
        assertEquals("Audio60226", screen.playlist.getFolder());
    }

    @Test
    public void expandableListIsExpandedSavedAndLoadedOnTheNextStart() throws Exception {
        assertTrue(Playlist.isExpandable(device.app));
        ActivityController<Audio60226> first = start();
        assertEquals(List.of("Morning Raga", "Evening Bhajan", "Temple Bells", "Closing Aarti"), rows(first.get()));
        // On the first start there is no saved file, so the list is expanded and then saved.
        assertTrue(broadcastActions().containsAll(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED")));
        assertTrue(savedFile().exists());
        first.pause().stop().destroy();
        device.run();
        // An hour-old saved list is accepted and replaces the four expanded rows.
        writeSaved(System.currentTimeMillis() - 60 * 60 * 1000);
        assertEquals(List.of("Saved Track"), rows(start().get()));
    }

    @Test
    public void staleOrFutureSavedFileIsExpandedAgain() throws Exception {
        // A list 25 hours old and one an hour in the future are both rejected and expanded again.
        for (long age : new long[] {25L * 60 * 60 * 1000, -60 * 60 * 1000}) {
            writeSaved(System.currentTimeMillis() - age);
            shadowOf(device.app).clearBroadcastIntents();
            ActivityController<Audio60226> controller = start();
            assertEquals(4, rows(controller.get()).size());
            assertTrue(broadcastActions().contains("PLAYLIST_NOT_LOADED"));
            controller.pause().stop().destroy();
            device.run();
        }
    }

    @Test
    public void storedShuffleAndRepeatModesApplyToTheLoadedList() throws Exception {
        // Modes are stored as enum names in this preferences file and applied when the list loads.
        device.app.getSharedPreferences("com.valmetec.kirtan.AudioActivity", 0).edit()
            .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio60226 screen = start().get();
        assertEquals(PlaybackOrder.SHUFFLE, screen.playlist.getPlaybackOrder());
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() throws Exception {
        Audio60226 screen = start().get();
        Field field = Audio60226.class.getDeclaredField("refreshMenuItem");
        field.setAccessible(true);
        // Selecting refresh puts a spinner action view on the item until the manager reports the
        // expansion.
        screen.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(R.id.refresh)));
        com.actionbarsherlock.view.MenuItem refresh = (com.actionbarsherlock.view.MenuItem) field.get(screen);
        assertNotNull(refresh.getActionView());
        shadowOf(device.app).clearBroadcastIntents();
        device.run();
        assertTrue(broadcastActions().contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void stoppingTheScreenSavesTheList() {
        ActivityController<Audio60226> controller = start();
        // Deleted after the first save, so only the stop can have written it.
        assertTrue(savedFile().delete());
        controller.pause().stop();
        device.run();
        assertTrue(savedFile().exists());
    }

    private Intent managerIntent(final String action, final String filename) {
        return new Intent(PREFIX + "action." + action, null, device.app, Audio60226_PlaylistManager.class)
            .putExtra("com.valmetec.kirtan.PlaylistManager.extra.FILENAME", filename);
    }

    private String lastError() {
        List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        // Fails unless the last broadcast was an error.
        assertEquals(PREFIX + "broadcast.ERROR", last.getAction());
        return last.getStringExtra("com.valmetec.kirtan.PlaylistManager.extra.STATUS");
    }

    @Test
    public void managerReportsErrorsForMissingNamesAndPlaylist() {
        // With no current playlist, each action fails with its own status.
        Audio60226_PlaylistManager.setCurrentPlaylist(null);
        device.app.startService(managerIntent("EXPAND", "x.json"));
        device.run();
        assertEquals("ERROR_EXPANDING", lastError());
        device.app.startService(managerIntent("LOAD", ""));
        device.run();
        assertEquals("ERROR_LOADING", lastError());
        device.app.startService(managerIntent("SAVE", ""));
        device.run();
        assertEquals("ERROR_SAVING", lastError());
    }

    @Test
    public void cancelStopsTheQueuedExpand() {
        Audio60226_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder("1", "list").build());
        device.app.startService(managerIntent("CANCEL", null));
        // CANCEL is queued before EXPAND, so the expand is cancelled and reports only an error,
        // one broadcast in all.
        device.app.startService(managerIntent("EXPAND", "x.json"));
        device.run();
        assertTrue(broadcastActions().contains("ERROR"));
        assertFalse(broadcastActions().contains("PLAYLIST_EXPANDED"));
        assertEquals("CANCELLED_EXPANDING", lastError());
        assertEquals(1, broadcastActions().size());
    }
}
