/*
 * Tests the playlist screen driving the live AudioService from Device, through clicks, menus,
 * context items, the seek bar and media-button callbacks. Each test calls start, or builds its
 * Device and screen itself. It then uses helpers that act on the screen and pump the device until
 * work settles, and reads state back from both the service and the views. playlistOrderRules alone
 * works on a bare Playlist without the screen.
 */
package com.valmetec.kirtan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.MediaSession.Callback;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Playback from the playlist screen through the real AudioService: rows, buttons, seek bar, modes,
 * context actions, media buttons, recreation and the error path.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Device device;
    private ActivityController<Audio60226> controller;
    private Audio60226 screen;
    private AudioService service;

    /**
     * The Device comes first so its service instances and binds exist before the screen starts and
     * binds.
     */
    private void start() throws Exception {
        device = new Device();
        Field session = MediaSession.class.getDeclaredField("session");
        session.setAccessible(true);
        // Clears the static session so the screen starts without a session left over from an
        // earlier test.
        session.set(null, null);
        launch();
        // This is the instance the screen was bound to, since Device keeps one per class.
        service = device.service(AudioService.class);
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio60226.class).setup();
        screen = controller.get();
        // Delivers the services the screen started while it was being set up.
        device.run();
    }

    private void tap(final int row) {
        shadowOf(screen.getListView()).performItemClick(row);
        // 300 ms of device clock covers the 50 ms prepare delay and the screen's updates after
        // playback starts.
        device.play(300);
    }

    private void click(final int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    private void menu(final int id) {
        // onOptionsItemSelected takes an ActionBarSherlock item, so the fake item is wrapped.
        screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(id)));
        device.run();
    }

    private void context(final int group, final int row) {
        // The item id carries the row and the overridden group id picks the action; the tests
        // below show 16 pausing, 17 stopping and 18 resetting the position, each only when the row
        // is the current one.
        screen.onContextItemSelected(new RoboMenuItem(row) {
            @Override
            public int getGroupId() {
                return group;
            }
        });
        device.run();
    }

    private String text(final int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private boolean shown(final int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Index of the only marked row, -1 when none. */
    private int markedRow() {
        int marked = -1;
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            // A fresh row view per index (null convertView), so the marker reflects the adapter
            // now and not a recycled view.
            View row = screen.getListAdapter().getView(i, null, screen.getListView());
            if (row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE) {
                // A second marked row fails the test here.
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private void assertPlaying(final int row, final String title) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(title, text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals(row, markedRow());
    }

    /** Let media play until the service leaves the current track or stops. */
    private void playToEnd() {
        AudioItem item = service.getCurrentItem();
        // At most 60 slices of 100 ms, which is 6 s of device clock; the trailing 300 ms lets the
        // next track start.
        for (int i = 0; (i < 60) && (service.getCurrentItem() == item) && service.isPlaying(); i++) {
            device.play(100);
        }
        device.play(300);
    }

    @Test
    public void rowAndContextPlayShowTheTrack() throws Exception {
        start();
        tap(1);
        assertPlaying(1, "Evening Bhajan");
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's range is the track length in ms, and the total-time label formats the same
        // value.
        assertEquals(service.getDuration(), bar.getMax());
        assertEquals(TimeFormat.format(service.getDuration()), text(R.id.time_total));
        assertTrue(text(R.id.time_total).matches("\\d+:\\d\\d"));
        context(14, 2);
        device.play(300);
        assertPlaying(2, "Temple Bells");
        context(15, 3);
        device.play(300);
        assertPlaying(3, "Closing Aarti");
        // 65000 ms is one minute and five seconds.
        assertEquals("1:05", TimeFormat.format(65000));
    }

    @Test
    public void buttonsDriveTheServiceAndPauseBlinks() throws Exception {
        start();
        tap(0);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While playback is paused the ticker keeps running so that the elapsed time blinks.
        assertTrue(screen.progressTicker.running);
        List<Boolean> blinks = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The label flips every 500 ms: it is hidden after the first step and shown after the
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks.add(shown(R.id.time_current));
        }
        assertEquals(List.of(false, true), blinks);
        click(R.id.play);
        assertPlaying(0, "Morning Raga");
        assertFalse(screen.progressTicker.running);
        click(R.id.next);
        device.play(300);
        assertPlaying(1, "Evening Bhajan");
        click(R.id.prev);
        device.play(300);
        assertPlaying(0, "Morning Raga");
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
        // With the service on no playlist of this screen, next and previous only move the mark
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, markedRow());
        click(R.id.prev);
        click(R.id.prev);
        // Two prevs from row 1 go to 0 and then wrap to 3, the last of four rows, without starting
        // playback.
        assertEquals(3, markedRow());
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void seekBarMovesPlaybackAndFollowsIt() throws Exception {
        start();
        tap(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag would report, so the screen seeks to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        device.run();
        assertTrue(service.getPosition() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
        device.play(1500);
        // 2000 ms plus 1500 ms of play, with slack for the slice steps.
        assertTrue(bar.getProgress() > 2500);
        assertEquals(TimeFormat.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatControlsSetTheModes() throws Exception {
        start();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
        assertEquals(PlaybackOrder.SHUFFLE, service.getPlaylist().getPlaybackOrder());
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_indicator_repeat_one, R.drawable.ic_indicator_repeat_all,
                       R.drawable.ic_indicator_repeat_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat_box);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertIcon(R.id.indicator_repeat, icons[i]);
            // Click i leaves values()[(i + 1) % 3], so three clicks walk indices 1, 2 and back to
            // 0.
            assertEquals(RepeatMode.values()[(i + 1) % 3], screen.getRepeatMode());
        }
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertIcon(R.id.indicator_repeat, R.drawable.ic_indicator_repeat_all);
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(PlaybackOrder.SEQUENTIAL, screen.getPlaylistMode());
        // A new screen, which must pick up the stored repeat mode.
        launch();
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
    }

    private void assertIcon(final int view, final int drawable) {
        assertEquals(drawable, shadowOf(((ImageView) screen.findViewById(view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception {
        start();
        menu(R.id.repeat_mode_single);
        tap(1);
        playToEnd();
        // Repeat single restarts the same track, so the position is back near zero.
        assertPlaying(1, "Evening Bhajan");
        assertTrue(service.getPosition() < 1000);
        menu(R.id.repeat_mode_all);
        tap(3);
        playToEnd();
        // Repeat all wraps from the last row to the first.
        assertPlaying(0, "Morning Raga");
        menu(R.id.repeat_mode_off);
        tap(3);
        playToEnd();
        assertEquals(PlaybackState.Stopped, service.getState());
        // Repeat off stops at the end and keeps the mark on the finished row.
        assertEquals(3, markedRow());
        menu(R.id.shuffle_mode_on);
        Playlist list = service.getPlaylist();
        list.setCurrentIndex(1);
        // Asks the service's own playlist which index follows row 1 under shuffle; when next
        // reports none, the mark should stay on row 1.
        int expected = list.next(AdvanceReason.TRACK_COMPLETED) ? list.getCurrentIndex() : 1;
        tap(1);
        playToEnd();
        assertEquals(expected, markedRow());
    }

    @Test
    public void playlistOrderRules() {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            tracks.add(new AudioItem("t" + i, "T" + i, "", AudioItem.Type.ASSET));
        }
        Playlist list = new Playlist("p", "P", "", tracks, null, null);
        list.setPlaybackOrder(PlaybackOrder.SHUFFLE);
        list.shuffle();
        List<Integer> order = new ArrayList<>();
        // next returns false once every track has had its turn, so order ends up holding each
        // index once.
        while (list.next(AdvanceReason.TRACK_COMPLETED)) {
            order.add(list.getCurrentIndex());
        }
        assertEquals(20, new HashSet<>(order).size());
        assertNotEquals(new ArrayList<>(new java.util.TreeSet<>(order)), order);
        List<Integer> back = new ArrayList<>();
        for (int i = 0; i < 19; i++) {
            assertTrue(list.previous());
            back.add(list.getCurrentIndex());
        }
        Collections.reverse(back);
        // Nineteen previous steps from the last track retrace the order backwards to its first
        // entry.
        assertEquals(order.subList(0, 19), back);
        assertTrue(list.next(AdvanceReason.MANUAL));
        // A manual next from there goes to the second shuffled entry rather than to a new shuffle.
        assertEquals(order.get(1), (Integer) list.getCurrentIndex());
    }

    @Test
    public void contextPauseStopResetActOnTheCurrentRow() throws Exception {
        start();
        tap(2);
        device.play(1500);
        // Pausing row 0 while row 2 plays changes nothing.
        context(16, 0);
        assertEquals(PlaybackState.Playing, service.getState());
        context(16, 2);
        assertEquals(PlaybackState.Paused, service.getState());
        // The track played 1500 ms before the pause, so the position is past one second.
        assertTrue(service.getPosition() >= 1000);
        context(18, 2);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        // Stop on a row that is not current leaves the pause in place.
        context(17, 1);
        assertEquals(PlaybackState.Paused, service.getState());
        context(17, 2);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        start();
        tap(0);
        Field field = MediaSession.class.getDeclaredField("session");
        field.setAccessible(true);
        // Reflection reaches the app's MediaSession.Callback through the static session field, the
        // platform session's callback holder and the callback inside it; the test then calls it as
        // the system would for a media button.
        android.media.session.MediaSession session = (android.media.session.MediaSession) field.get(null);
        Field cb = android.media.session.MediaSession.class.getDeclaredField("mCallback");
        cb.setAccessible(true);
        Object handler = cb.get(session);
        Field inner = handler.getClass().getDeclaredField("mCallback");
        inner.setAccessible(true);
        Callback callback = (Callback) inner.get(handler);
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_NEXT,
                      KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_STOP};
        List<String> seen = new ArrayList<>();
        for (int key : keys) {
            callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            device.play(300);
            seen.add(service.getState() + " " + markedRow());
        }
        // Each entry is the state and marked row 300 ms after pause, play, next, previous and stop
        // in turn.
        assertEquals(List.of("Paused 0", "Playing 0", "Playing 1", "Playing 0", "Stopped 0"), seen);
    }

    @Test
    public void recreatedScreenTakesOverThePausedService() throws Exception {
        start();
        tap(1);
        click(R.id.pause);
        // Only the screen is torn down; the service stays paused with its playlist.
        controller.pause().stop().destroy();
        device.run();
        launch();
        // The new screen adopts the service's playlist object instead of loading its own.
        assertSame(service.getPlaylist(), screen.playlist);
        assertEquals(1, markedRow());
        assertEquals(PlaybackState.Paused, screen.playlist.getPlaybackState());
        assertEquals("Evening Bhajan", text(R.id.track_title));
        assertTrue(shown(R.id.play) && screen.progressTicker.running);
        click(R.id.next);
        device.play(300);
        assertPlaying(2, "Temple Bells");
    }

    @Test
    public void unopenableTrackShowsTheError() throws Exception {
        device = new Device();
        // A fresh timestamp makes the screen load this saved list as is; its second track cannot
        // be opened, as the expected error shows.
        Files.writeString(device.app.getFileStreamPath("Audio60226_playlist.json").toPath(),
            "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"60226\",\"name\":\"Kirtan\",\"settings\":{\"folder\":\"Audio60226\"},\"tracks\":["
            + "{\"uri\":\"track1.ogg\",\"title\":\"Morning Raga\",\"type\":\"asset\"},"
            + "{\"uri\":\"missing.ogg\",\"title\":\"Lost Song\",\"type\":\"asset\"}]}");
        launch();
        service = device.service(AudioService.class);
        tap(1);
        assertEquals("Unable to play Lost Song", text(R.id.track_title));
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }
}
