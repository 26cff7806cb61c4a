/*
 * Tests the track info dialog that group 6 of the row context menu opens on Audio60226. setUp
 * serves an Ogg file and a 7.html status page from a local HttpServer and finds a port with no
 * listener for a dead stream. It then saves a five-row playlist (asset, served URL, live, dead
 * live, missing asset) and builds the activity through a controller that tests can recreate. The
 * info, shown, field and fields helpers pick the item, wait for the dialog and read its fields.
 * The hold latch is shared with the server threads, so a test can stall replies and cancel while a
 * fetch is still running.
 */
package com.valmetec.kirtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The context menu's track info dialog for asset, URL and live-stream tracks, run through the
 * activity with the real services on a Device, tracks served from 127.0.0.1, and its error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The status body for the live row. The asserted text maps it as 12 current, 1 giving "Status:
     * online", 40 peak, 100 maximum, 9 unique and 128 kbps. The rest, "Hari Bol, live", is
     * appended to the description whole, even though it holds a comma.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Hari Bol, live</body></html>";
    private HttpServer server;
    private Device device;
    private ActivityController<Audio60226> controller;
    private String base;
    /**
     * A loopback address on a port that was free when it was found, so the "Dead Radio" row gets
     * no answer.
     */
    private String dead;
    /**
     * Volatile because server threads read it. A count of 0 lets replies go out at once; a test
     * swaps in a count of 1 to hold them.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /** Serve a track and a 7.html page, and start the screen on a saved playlist of 5 tracks. */
    @Before
    public void setUp() throws Exception {
        // Read from the source tree, relative to the working directory the tests run in.
        byte[] ogg = Device.read(new FileInputStream("src/main/assets/Audio60226/track3.ogg"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.ogg", exchange -> reply(exchange, ogg));
        // The live row points at base + "/stream", which nothing serves; only the 7.html status
        // page beside it answers.
        server.createContext("/7.html", exchange -> reply(exchange, STATUS.getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // try-with-resources closes the socket, so the port is free again once its number is
        // known.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            dead = "http://127.0.0.1:" + free.getLocalPort() + "/stream";
        }
        device = new Device();
        Files.writeString(device.app.getFileStreamPath("Audio60226_playlist.json").toPath(),
            "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"60226\",\"name\":\"Kirtan\","
            + "\"settings\":{\"folder\":\"Audio60226\"},\"tracks\":["
            + track("track1.ogg", "Morning Raga", "Dawn raga", "asset") + ","
            + track(base + "/song.ogg", "Web Song", "Served song", "url") + ","
            + track(base + "/stream", "Live Radio", "Kirtan radio", "live") + ","
            + track(dead, "Dead Radio", "Nobody answers", "live") + ","
            + track("missing.ogg", "Lost Song", "Not bundled", "asset") + "]}");
        // Kept so tests can recreate the activity and then reach the new one through get().
        controller = Robolectric.buildActivity(Audio60226.class).setup();
        device.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void reply(final com.sun.net.httpserver.HttpExchange exchange, final byte[] body)
            throws java.io.IOException {
        try {
            // An interrupt keeps the thread's interrupt flag set, and the reply is still sent.
            hold.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String track(final String uri, final String title, final String description, final String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"" + description
            + "\",\"type\":\"" + type + "\"}";
    }

    /** Pick the track info item of a row's context menu. */
    private Audio60226 info(final int row) {
        Audio60226 screen = controller.get();
        // Group 6 is the track info item, and the item id picks the row.
        screen.onContextItemSelected(new RoboMenuItem(row) {
            @Override
            public int getGroupId() {
                return 6;
            }
        });
        return screen;
    }

    /** Wait for the track info dialog and return it. */
    private Dialog shown() {
        // Waits until the screen reports the info as showing and the latest dialog is the one with
        // the scroll view, past any dialog shown earlier.
        device.runUntil(() -> controller.get().showingTrackInfo
                        && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The dialog's field text, or null when the field, its heading and line are hidden. */
    private static String field(final Dialog dialog, final String name) {
        View text = dialog.findViewById(dialog.getContext().getResources().getIdentifier(
            name + "_text", "id", dialog.getContext().getPackageName()));
        // A hidden field has to be GONE together with its heading and line, not just blank, or the
        // assert fails.
        if (text.getVisibility() == View.VISIBLE) {
            return ((TextView) text).getText().toString();
        }
        for (String part : new String[] {"_heading", "_line"}) {
            assertEquals(View.GONE, dialog.findViewById(dialog.getContext().getResources().getIdentifier(
                name + part, "id", dialog.getContext().getPackageName())).getVisibility());
        }
        return null;
    }

    private static String fields(final Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (String name : new String[] {"title", "artist", "album", "year", "shoutcast", "description"}) {
            // StringBuilder writes a null field as "null", so every result ends in "|", as in
            // "Morning Raga|Asha Devgan|Dawn Kirtan|2011|null|Dawn raga|".
            out.append(field(dialog, name)).append('|');
        }
        return out.toString();
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() {
        info(0);
        // The asset row shows the artist, album and year tags of track1.ogg, and the shoutcast
        // field is hidden.
        assertEquals("Morning Raga|Asha Devgan|Dawn Kirtan|2011|null|Dawn raga|", fields(shown()));
    }

    @Test
    public void urlTrackShowsTheTagsReadFromItsAddress() throws Exception {
        device.decodeUrl(base + "/song.ogg");
        info(1);
        assertEquals("Web Song|Asha Devgan|Dusk Kirtan|2013|null|Served song|", fields(shown()));
    }

    @Test
    public void liveStreamShowsServerStatusOrNameAlone() {
        info(2);
        // The live row has no tags, so only title, shoutcast status and description show, traced
        // from the status page above.
        assertEquals("Live Radio|null|null|null|Status: online\n12 current listeners (9 unique)\n"
            + "Peak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps|Kirtan radio\n\nHari Bol, live|",
            fields(shown()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run();
        info(3);
        // With no answer from the dead stream, the status field is hidden and only the name and
        // description show.
        assertEquals("Dead Radio|null|null|null|null|Nobody answers|", fields(shown()));
    }

    @Test
    public void cancellingFetchShowsNothingAndClosingClearsShowing() {
        // Holds the status reply so the fetch is still running when the dialog is cancelled.
        hold = new CountDownLatch(1);
        Audio60226 screen = info(2);
        ShadowDialog.getLatestDialog().cancel();
        device.run();
        // The reply is let through only after the cancel, yet no task, flag or dialog 2 may be
        // left behind.
        hold.countDown();
        device.play(500);
        assertNull(screen.trackInfoTask);
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(2));
        // Closing through the positive button and through back must both clear showingTrackInfo.
        info(0);
        ((AlertDialog) shown()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run();
        assertFalse(screen.showingTrackInfo);
        info(0);
        shown().onBackPressed();
        device.run();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void rotationKeepsFieldsAndScrollPosition() {
        info(2);
        ScrollView scroll = shown().findViewById(R.id.scrollview);
        // 40 pixels down, checked again on the recreated dialog.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        device.run();
        // A device's Activity shows its managed dialogs again; Robolectric's showDialog keeps its own
        Audio60226 screen = controller.get();
        screen.showDialog(2);
        device.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(screen.showingTrackInfo && dialog.getOwnerActivity() == screen);
        // The title and description from before the rotation show again.
        assertEquals("Live Radio|Kirtan radio\n\nHari Bol, live", field(dialog, "title") + "|" + field(dialog, "description"));
        assertEquals(40, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void errorsShowNameAndTitleOrAToast() {
        info(4);
        // The missing asset has no tags to read, so only its title and description show.
        assertEquals("Lost Song|null|null|null|null|Not bundled|", fields(shown()));
        Audio60226 screen = controller.get();
        // Clears the screen's info state before showDialog(3), which then only shows a toast and
        // keeps no dialog 3.
        screen.showingTrackInfo = false;
        screen.gettingTrackInfo = null;
        screen.showDialog(3);
        device.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
