/*
 * Tests the playlist screen Audio60226 under Robolectric by acting on it as a user would. A saved
 * playlist is written into the app's files before the activity is built, so each test picks its
 * rows. Context menu items carry the row in the item id and the action in the group id. Every
 * action is followed by device.run() before the settings, broadcasts, started intents, dialogs or
 * toasts it left behind are checked. The device and server fields are set up again in each test,
 * and the static flag is the only state shared with code the launcher starts by name.
 */
package com.valmetec.kirtan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * The playlist screen's sound, share, about and launcher jobs, run through the activity with the
 * real services on a Device, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Static because the launcher, not the test, creates the Runner; it is never reset here, so
     * once a Runner has run it stays true.
     */
    private static boolean ran;
    /**
     * Replaced on every launch, because the playlist path and the settings it reads come from this
     * device's app.
     */
    private Device device;
    /**
     * Only the ringtone test starts a server, so it stays null everywhere else.
     */
    private HttpServer server;

    /** Runs when launchNamedActivity names it. */
    public static class Runner {
        /**
         * The launcher test passes the name "ScreenTest$Runner" and then expects this method to
         * have set the flag.
         */
        public void runIntent(final android.app.Activity activity) {
            ran = true;
        }
    }

    @After
    public void stopServer() {
        // The null check is needed because only one test creates a server.
        if (server != null) {
            // A delay of 0 closes the server at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Start the screen with a saved playlist of tracks (none: the bundled one) and load it. */
    private Audio60226 start(final String tracks) throws Exception {
        // Launches the screen, then runs the device so the playlist has loaded before the test
        // acts on it.
        Audio60226 screen = launch(tracks);
        device.run();
        return screen;
    }

    private Audio60226 launch(final String tracks) throws Exception {
        // The Device has to exist before the file is written, because the file path comes from its
        // app.
        device = new Device();
        // With null no file is written, and the tests then expect the bundled rows, such as
        // "Evening Bhajan" at row 1.
        if (tracks != null) {
            // Writes the playlist JSON under the name getFileStreamPath gives for
            // Audio60226_playlist.json, with the current time as its timestamp and folder
            // Audio60226. For example, track("track1.ogg", "Morning Raga", "asset") adds
            // {"uri":"track1.ogg","title":"Morning Raga","type":"asset"} to the tracks array.
            Files.writeString(device.app.getFileStreamPath("Audio60226_playlist.json").toPath(),
                "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"60226\",\"name\":\"Kirtan\","
                + "\"settings\":{\"folder\":\"Audio60226\"},\"tracks\":[" + tracks + "]}");
        }
        // setup() runs the activity through create, start and resume before the test sees it.
        return Robolectric.buildActivity(Audio60226.class).setup().get();
    }

    private static String track(final String uri, final String title, final String type) {
        // Nothing is escaped, so uri, title and type must not hold quotes or backslashes.
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"type\":\"" + type + "\"}";
    }

    private void context(final Audio60226 screen, final int group, final int row) {
        // The item id is the list row, and the overridden group picks the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share; group 11 on a URL row is followed by a wait for its
        // cache file.
        screen.onContextItemSelected(new RoboMenuItem(row) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
        device.run();
    }

    private void menu(final Audio60226 screen, final int id) {
        // Wrapped in ActionBarSherlock's item type, which is the type the screen's options handler
        // takes.
        screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(id)));
        device.run();
    }

    private String setting(final String name) {
        // Gives null while the setting was never written, which the error test relies on.
        return Settings.System.getString(device.app.getContentResolver(), name);
    }

    private String sentText() {
        // Takes the next started intent off Robolectric's queue, so each call sees a different
        // intent.
        return shadowOf(device.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Intent lastBroadcast() {
        // The list holds every broadcast in the order it was sent; with none sent, get(-1) throws.
        java.util.List<Intent> sent = shadowOf(device.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private byte[] sound(final String name) throws Exception {
        // Only works for a setting that is set: Uri.parse throws on null.
        return Device.read(device.app.getContentResolver().openInputStream(android.net.Uri.parse(setting(name))));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmFromAssetOrCachedFile() throws Exception {
        // The served body is the bytes of track2.ogg, so it can be told apart from track1.ogg
        // played from the asset.
        byte[] web = Device.read(RuntimeEnvironment.getApplication().getAssets().open("Audio60226/track2.ogg"));
        // Port 0 makes the system choose a free port on loopback, and the real port is read back
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.ogg", exchange -> {
            // Declaring the exact length sends a fixed-length body, and close() ends the exchange.
            exchange.sendResponseHeaders(200, web.length);
            exchange.getResponseBody().write(web);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.ogg";
        // Row 0 is the bundled asset and row 1 is the URL served just above.
        Audio60226 screen = start(track("track1.ogg", "Morning Raga", "asset") + "," + track(url, "Web", "url"));
        byte[] asset = Device.read(device.app.getAssets().open("Audio60226/track1.ogg"));
        // Group 11 on the URL row, then a wait until the file at AudioCacheMap's path for that URL
        // exists, before row 1 is used as a sound.
        context(screen, 11, 1);
        device.runUntil(() -> new File(new AudioCacheMap().createPath(url)).exists());

        // The ringtone from the asset row has to be stored under the external media content URI,
        // be announced by a RINGTONE_SET broadcast that carries the same URI, and read back as the
        // asset's bytes.
        context(screen, 1, 0);
        String ringtone = setting(Settings.System.RINGTONE);
        assertTrue(ringtone, ringtone.startsWith("content://media/external/audio/media/"));
        assertEquals(SetRingtoneService.RINGTONE_SET, lastBroadcast().getAction());
        assertEquals(ringtone, lastBroadcast().getStringExtra(SetRingtoneService.URI));
        assertArrayEquals(asset, sound(Settings.System.RINGTONE));
        // The notification from the URL row reads back as the served bytes.
        context(screen, 2, 1);
        assertArrayEquals(web, sound(Settings.System.NOTIFICATION_SOUND));
        context(screen, 3, 0);
        assertArrayEquals(asset, sound(Settings.System.ALARM_ALERT));
        // Setting the alarm left the ringtone setting as it was.
        assertEquals(ringtone, setting(Settings.System.RINGTONE));
    }

    @Test
    public void sharesTrackFromContextMenuOptionsMenuAndActionProvider() throws Exception {
        Audio60226 screen = start(null);
        context(screen, 4, 1);
        assertEquals("Listening to Evening Bhajan", sentText());
        // The options menu shares the playlist name, not a track title.
        menu(screen, R.id.share);
        Intent sent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Kirtan", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Rebuilding the options menu gives the share action provider its intent.
        screen.supportInvalidateOptionsMenu();
        device.run();
        // The chooser model is looked up and opened by reflection; the model kept for
        // share_history.xml holds the intent the provider was given.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                          .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, screen, "share_history.xml");
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent provided = (Intent) getIntent.invoke(model);
        assertEquals("Listening to Kirtan", provided.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsNameAndVersionAndGotoCurrentTrackShowsToast() throws Exception {
        Audio60226 screen = start(null);
        menu(screen, R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About Kirtan", shadowOf(about).getTitle().toString());
        assertEquals("Kirtan version 1.0", shadowOf(about).getMessage().toString());
        // With nothing playing, "go to current track" only shows a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsAndTimesAreLightOverTheDarkBackground() throws Exception {
        Audio60226 screen = start(null);
        // A null convertView makes the adapter inflate a new row 0.
        android.view.View row = screen.getListAdapter().getView(0, null, screen.getListView());
        for (android.widget.TextView text : new android.widget.TextView[] {
                 row.findViewById(R.id.row_title), (android.widget.TextView) screen.findViewById(R.id.time_current)}) {
            int color = text.getCurrentTextColor();
            for (int channel : new int[] {android.graphics.Color.red(color), android.graphics.Color.green(color),
                                          android.graphics.Color.blue(color)}) {
                // Every channel must be at least 0xA0 (160 of 255): 0xFFEEEEEE passes, 0xFF808080
                // fails on 0x80 = 128, and the hex color is the failure message.
                assertTrue(Integer.toHexString(color), channel >= 0xA0);
            }
        }
    }

    @Test
    public void launcherStartsScreenRunsRunnerAndIgnoresUnknownNames() throws Exception {
        Audio60226 screen = start(null);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A given intent is started as it is.
        ActivityLauncher.launchIntent(screen, intent);
        assertEquals(intent, shadowOf(device.app).getNextStartedActivity());
        // A short name is resolved to that activity class and started with
        // FLAG_ACTIVITY_CLEAR_TOP.
        ActivityLauncher.launchNamedActivity(screen, "Audio60226", "Audio");
        Intent named = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Audio60226.class.getName(), named.getComponent().getClassName());
        assertTrue((named.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // An unknown name starts nothing and does not throw.
        ActivityLauncher.launchNamedActivity(screen, "NoSuchScreen", "None");
        assertNull(shadowOf(device.app).getNextStartedActivity());
        // The binary name of the nested class; no activity is started, and its runIntent sets the
        // flag.
        ActivityLauncher.launchNamedActivity(screen, "ScreenTest$Runner", "Runner");
        assertTrue(ran);
    }

    @Test
    public void optOutListenersAcceptChangesAndScreenRunsWithTrackingOff() throws Exception {
        Audio60226 screen = start(null);
        menu(screen, R.id.refresh);
        Preference preference = new Preference(screen);
        // Both listeners have to accept false and then true; the last value set is true.
        for (boolean value : new boolean[] {false, true}) {
            assertTrue(new AnalyticsOptOutListener().onPreferenceChange(preference, value));
            assertTrue(new AnalyticsOptOutPrefListener().onPreferenceChange(preference, value));
        }
        // The opt-out is read through AnalyticsTracker, while the GoogleAnalytics app flag stays
        // false and no ExceptionReporter is installed as the default handler.
        assertTrue(AnalyticsTracker.getOptOut());
        assertFalse(GoogleAnalytics.getInstance(screen).getAppOptOut());
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
    }

    @Test
    public void soundAndShareErrorsShowToastsOrBroadcastError() throws Exception {
        // launch without device.run, so the playlist has not loaded yet when the first item is
        // picked; no server is started in this test, so nothing answers the two addresses on port
        // 9.
        Audio60226 screen = launch(track("track1.ogg", "Morning Raga", "asset") + ","
                                   + track("http://127.0.0.1:9/live", "Live", "live") + ","
                                   + track("http://127.0.0.1:9/b.ogg", "Web", "url"));
        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        // Checked before device.run, so this toast comes straight from the item handler.
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
        device.run();
        // Row 99 is out of range for both share and ringtone.
        context(screen, 4, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        context(screen, 1, 99);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // Row 1 is the live stream, which the screen refuses as an alarm.
        context(screen, 3, 1);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // The ringtone from the URL row whose download cannot connect ends in an ERROR broadcast
        // and leaves the ringtone unset.
        context(screen, 1, 2);
        assertEquals(SetRingtoneService.ERROR, lastBroadcast().getAction());
        assertNull(setting(Settings.System.RINGTONE));

        // On a device without a phone, the ringtone is refused with a toast.
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(screen, 1, 0);
        assertEquals("This device cannot make calls, so a ringtone cannot be set", ShadowToast.getTextOfLatestToast());
        ContextMenuBuilder offered = new ContextMenuBuilder(screen);
        // The menu built while the device has no phone must hold four items, with item 1 in the
        // notification group 2.
        screen.onCreateContextMenu(offered, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(4, offered.size());
        assertEquals(2, offered.getItem(1).getGroupId());
        // While external storage is unmounted, the notification is refused and its setting stays
        // unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        context(screen, 2, 0);
        assertEquals("Unable to set the notification sound: external storage is not available",
                     ShadowToast.getTextOfLatestToast());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }
}
