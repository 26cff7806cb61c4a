/*
 * Exercises the audio cache end to end against a local HTTP server. Tracks are requested through
 * the activity's context items or by starting AudioCacheService directly, and each outcome is read
 * from the service's status and paths, from files on disk and from the broadcasts the app sent.
 * setUp starts the server, writes a three-track playlist (a fast url track, a slow url track and a
 * live track) into the app's files, builds the activity and takes the running cache service from
 * the Device. Each test then steps the device with run or runUntil until the expected state
 * appears.
 */
package com.valmetec.kirtan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.BaseAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache jobs through the screen's context items and the cache service's
 * intents, with the tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every intent extra name the cache uses, e.g. X + "STATUS".
     */
    private static final String X = "com.valmetec.kirtan.extra.";
    private HttpServer server;
    /**
     * Counts requests to /a.ogg, so a test can tell a fresh download from a cache hit.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on the server's threads and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private byte[] track;
    private Device device;
    private Audio60226 screen;
    private AudioCacheService cache;
    private String a;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The served bytes are the app's own bundled track, so a download can be compared byte for
        // byte.
        track = Device.read(device.app.getAssets().open("Audio60226/track1.ogg"));
        // Port 0 lets the system pick a free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the slow handler from holding up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.ogg", ex -> {
            hits.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.sendResponseHeaders(200, track.length);
            ex.getResponseBody().write(track);
            ex.close();
        });
        // Sends the track in 256-byte pieces every 100 ms with no length given, so a download
        // stays running long enough to be watched or cancelled; a 25600-byte track would take
        // about 10 seconds.
        server.createContext("/slow.ogg", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < track.length; i += 256) {
                    out.write(track, i, Math.min(256, track.length - i));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away
            }
        });
        // Serves HTML, so a download can be refused by its content type.
        server.createContext("/page.html", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<p/>".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        a = url("a.ogg");
        // Rows are A, Slow and Live in that order: row 0 is a.ogg, row 1 slow.ogg and row 2 the
        // live track.
        String json = "{\"id\":\"60226\",\"name\":\"Kirtan\",\"description\":\"d\",\"folder\":\"Audio60226\","
            + "\"timestamp\":" + System.currentTimeMillis() + ",\"settings\":{\"folder\":\"Audio60226\"},\"tracks\":["
            + "{\"uri\":\"" + a + "\",\"title\":\"A\",\"description\":\"a\",\"type\":\"url\"},"
            + "{\"uri\":\"" + url("slow.ogg") + "\",\"title\":\"Slow\",\"description\":\"s\",\"type\":\"url\"},"
            + "{\"uri\":\"" + url("live") + "\",\"title\":\"Live\",\"description\":\"l\",\"type\":\"live\"}]}";
        // Written before the activity is built, so the activity built next can list these tracks.
        Files.write(device.app.getFileStreamPath("Audio60226_playlist.json").toPath(),
                    json.getBytes(StandardCharsets.UTF_8));
        screen = Robolectric.buildActivity(Audio60226.class).setup().get();
        device.run();
        cache = device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Stops the server without waiting for running exchanges, which also ends a slow transfer
        // still in progress.
        server.stop(0);
    }

    private String url(final String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void context(final int group, final int row) {
        // The row number is sent as the item id and the group as the group id.
        screen.onContextItemSelected(new RoboMenuItem(row) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
    }

    /** The given extra of each AudioCache broadcast whose action ends with one of the names. */
    private List<String> sent(final String actions, final String extra) {
        List<String> out = new ArrayList<>();
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            String action = String.valueOf(intent.getAction());
            // Actions from other senders, such as AudioCacheSaver, fail this prefix check and are
            // never counted.
            if (action.startsWith("com.valmetec.kirtan.AudioCache.broadcast.")
                && actions.matches(".*\\b" + action.substring(41) + "\\b.*")) {
                out.add(intent.getStringExtra(X + extra));
            }
        }
        return out;
    }

    @Test
    public void downloadFillsTheCacheOnceWithEachStatusBroadcast() throws Exception {
        // Group 12 on row 0 downloads a.ogg, and the broadcasts show it passing through QUEUED,
        // DOWNLOADING and DOWNLOADED.
        context(12, 0);
        device.run();
        String path = cache.getPath(a);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(path), sent("DOWNLOADED", "TO_PATH"));
        // The download asks for audio of any subtype.
        assertEquals("audio/*", accept);
        assertEquals(cache.getCachePath(), new File(path).getParent());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

        // Group 11 on the same row finds the file already cached: the server still saw only one
        // request, and an ALREADY_IN_CACHE broadcast carries the same path.
        context(11, 0);
        device.run();
        assertEquals(1, hits.get());
        assertEquals(List.of(path), sent("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheStatus.READY, cache.getStatus(a));
    }

    /** Start caching row 1's slow track; the download runs on its worker while the screen goes on. */
    private String startSlowDownload() {
        String slow = url("slow.ogg");
        context(11, 1);
        // getNextStartedService pops the intent the cache service started and hands it to
        // FileDownloader directly, so the download runs on its worker while the test goes on.
        device.service(FileDownloader.class).onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
        device.runUntil(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING);
        // While downloading, nothing exists yet at the final cache path.
        assertFalse(new File(cache.getPath(slow)).exists());
        return slow;
    }

    @Test
    public void aRunningDownloadLeavesNoCacheFileSoATapStreamsTheTrack() throws Exception {
        String slow = startSlowDownload();
        assertFalse(screen.isCached(slow));
        // Row 1 is tapped while its download runs; with no cache file present, the player is given
        // the remote URL.
        shadowOf(screen.getListView()).performItemClick(1);
        device.play(300);
        assertTrue(device.service(AudioService.class).isPlaying());
        // AudioService keeps its player in a private field, so reflection reads it for the data
        // source check.
        Field player = AudioService.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(DataSource.toDataSource(slow),
                     shadowOf((MediaPlayer) player.get(device.service(AudioService.class))).getDataSource());

        device.runUntil(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADED);
        assertTrue(screen.isCached(slow));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getPath(slow)).toPath()));
        // Once the download is done, the cache directory holds only the finished file and nothing
        // else from the download.
        assertEquals(List.of(new File(cache.getPath(slow)).getName()), List.of(new File(cache.getCachePath()).list()));
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesThePartialFile() {
        String slow = startSlowDownload();
        // Group 13 on row 1 cancels the running download.
        context(13, 1);
        device.runUntil(() -> cache.getStatus(slow) == CacheStatus.CANCELLED);
        // No partial file is left in the cache directory.
        assertEquals(0, new File(cache.getCachePath()).list().length);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), sent("STATUS_CHANGE", "STATUS"));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheEntryUnavailable() {
        context(12, 0);
        device.run();
        String path = cache.getPath(a);
        // Group 19 on row 0 deletes the cached file; runUntil waits for the DELETED broadcast.
        context(19, 0);
        device.runUntil(() -> !sent("DELETED", "TO_PATH").isEmpty());
        assertEquals(List.of(path), sent("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasFile(a));
        // The entry stays tracked with status READY, only without its file.
        assertEquals(CacheStatus.READY, cache.getStatus(a));
    }

    @Test
    public void resetPutsTheStoredProgressBackToZeroAndRedrawsTheRows() {
        // A stored progress of 42 is set directly, before group 18 resets it.
        cache.setProgress(a, 42);
        AtomicInteger redraws = new AtomicInteger();
        ((BaseAdapter) screen.getListAdapter()).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws.incrementAndGet();
            }
        });
        context(18, 0);
        assertEquals(0, cache.getItem(a).getProgress());
        // Exactly one redraw means the adapter was notified once.
        assertEquals(1, redraws.get());
    }

    @Test
    public void cacheMapIsSavedAndLoadedBackAndSelectingAnotherFileSavesFirst() {
        context(12, 0);
        device.run();
        String path = cache.getPath(a);
        // Destroying the service saves the cache map to Audio60226_cache.dat.
        cache.onDestroy();
        device.run();
        assertTrue(device.app.getFileStreamPath("Audio60226_cache.dat").exists());

        // A second service instance loads that file through a LOAD_CACHE intent and gets back the
        // same path and the DOWNLOADED status.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.onStartCommand(new Intent("com.valmetec.kirtan.AudioCache.action.LOAD_CACHE")
                                .putExtra(X + "FILENAME", "Audio60226_cache.dat"), 0, 1);
        device.run();
        assertTrue(next.hasFile(a));
        assertEquals(path, next.getPath(a));
        assertEquals(CacheStatus.DOWNLOADED, next.getStatus(a));

        // Earlier broadcasts are cleared, so only those caused by selectFile are counted.
        shadowOf(device.app).clearBroadcastIntents();
        next.selectFile("other.dat");
        device.run();
        // Selecting other.dat first saves the current file and then loads the new one, in that
        // order.
        assertEquals(List.of("Audio60226_cache.dat", "other.dat"), sent("SAVED LOADED", "FILENAME"));
        assertEquals(List.of("Audio60226_cache.dat"), sent("SAVED", "FILENAME"));
        assertFalse(next.isTracked(a));
    }

    @Test
    public void failedAddressesOtherFileNamesLiveTracksAndNoConnection() throws Exception {
        String refused;
        // The socket is closed before use, so connections to its port are expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/x.ogg";
        }
        // Three failing addresses in order: an HTML page, a path with no handler that the server
        // answers with 404, and the refused port; each ends in ERROR with no file.
        for (String url : new String[] {url("page.html"), url("gone.ogg"), refused}) {
            device.app.startService(new Intent("com.valmetec.kirtan.AudioCache.action.DOWNLOAD", null,
                                               device.app, AudioCacheService.class).putExtra(X + "FROM_URI", url));
            device.run();
            assertEquals(CacheStatus.ERROR, cache.getStatus(url));
            assertFalse(new File(cache.getPath(url)).exists());
        }
        // ERROR broadcasts carry their message in the FILE extra, in the order of the loop above.
        List<String> errors = sent("ERROR", "FILE");
        assertEquals("Unacceptable content type: text/html; charset=utf-8", errors.get(0));
        assertEquals("HTTP 404 Not Found", errors.get(1));
        assertTrue(errors.get(2), errors.get(2).startsWith("java.net.ConnectException"));

        // Saved and loaded broadcasts for another file name, x.dat, are sent from outside the
        // cache.
        Intent saved = new Intent("com.valmetec.kirtan.AudioCacheSaver.broadcast.SAVED");
        Intent loaded = new Intent("com.valmetec.kirtan.AudioCacheLoader.broadcast.LOADED")
            .putExtra(X + "AUDIO_CACHE", new AudioCacheMap());
        for (Intent intent : new Intent[] {saved, loaded}) {
            device.app.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FILENAME", "x.dat"));
        }
        device.run();
        // Neither one caused a save, the only LOADED broadcast is the one for the file loaded at
        // setup, and the tracked entries are still there.
        assertEquals(List.of(), sent("SAVED", "FILENAME"));
        assertEquals(List.of("Audio60226_cache.dat"), sent("LOADED", "FILENAME"));
        assertTrue(cache.isTracked(url("gone.ogg")));

        // Group 12 on the live row tracks nothing, even with a network.
        context(12, 2);
        // With no active network, the same request on row 0 tracks nothing either, and the server
        // gets no request at all.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE))
            .setActiveNetworkInfo(null);
        context(12, 0);
        device.run();
        assertFalse(cache.isTracked(url("live")));
        assertFalse(cache.isTracked(a));
        assertEquals(0, hits.get());
    }
}
