/*
 * Drives the app the way a person would, as a single Robolectric test started from the command
 * line. Before launch it can copy a saved playlist file into the app's files and register that
 * file's url tracks with the Device. launch resolves and starts the launcher activity, act maps
 * each step name to a screen call, device.run() follows every change, and show prints the action
 * bar, labels, rows, visible buttons, toast, ringtone, dialog and any started activity. All steps
 * share device and controller, and restart and kill replace the controller through a fresh launch.
 */
package com.valmetec.kirtan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The app's start command: launches the manifest's launcher activity under Robolectric with a
 * Device that plays the device's part, prints what the screen shows, then runs the optional
 * steps of -Dactions (comma separated) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private Device device;
    /**
     * Holds the current activity; each launch replaces it, so act and show always reach the latest
     * instance.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        device = new Device();
        // -Dsaved names a playlist file; when it is empty nothing is copied and the app starts
        // with whatever its files already hold.
        String saved = System.getProperty("saved", "");
        if (!saved.isEmpty()) {
            // Copied into the app's file area before launch, so the file is already present when
            // the activity starts.
            Files.copy(new File(saved).toPath(),
                       device.app.getFileStreamPath("Audio60226_playlist.json").toPath());
            org.json.JSONArray tracks = new org.json.JSONObject(Files.readString(new File(saved).toPath())).getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                // Only tracks of type url are passed to device.decodeUrl; other types are skipped.
                if ("url".equals(tracks.getJSONObject(i).optString("type"))) {
                    device.decodeUrl(tracks.getJSONObject(i).getString("uri"));
                }
            }
        }
        launch();
        // An unset property splits into a single empty string, which the isEmpty check skips, so
        // no steps run.
        for (String action : System.getProperty("actions", "").split(",")) {
            if (!action.isEmpty()) {
                // Arguments follow the step name after colons, e.g. context:12:0 or play:300.
                act(action.split(":"));
                System.out.println("after " + action + ":");
                show();
            }
        }
    }

    private void launch() throws Exception {
        // Looks up the launcher activity of this package instead of naming a class, so the run
        // follows the manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                                   .setPackage(device.app.getPackageName());
        List<ResolveInfo> found = device.app.getPackageManager().queryIntentActivities(main, 0);
        // The first match is used; a package with no launcher activity throws here.
        main.setClassName(device.app, found.get(0).activityInfo.name);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(
            Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        // Runs before printing, so the first screen shows the effects of whatever device.run()
        // carries out.
        device.run();
        System.out.println("started " + main.getComponent().getClassName() + ":");
        show();
    }

    private void act(final String[] step) throws Exception {
        // act and show assume the launched activity is an Audio60226.
        Audio60226 screen = (Audio60226) controller.get();
        switch (step[0]) {
            case "restart":
            case "kill":
                // restart and kill both tear the activity down fully and let the device run; kill
                // also calls device.kill() before the fresh launch.
                controller.pause().stop().destroy();
                device.run();
                if (step[0].equals("kill")) {
                    device.kill();
                }
                launch();
                // Returns here because launch has already run the device and printed the screen;
                // the caller still prints once more after the step.
                return;
            case "tap":
                // tap:N clicks list row N, counted from 0.
                shadowOf(screen.getListView()).performItemClick(Integer.parseInt(step[1]));
                break;
            case "button":
                // button:name resolves the view id by its resource name, so button:play finds
                // R.id.play.
                screen.findViewById(screen.getResources().getIdentifier(step[1], "id", screen.getPackageName()))
                      .performClick();
                break;
            case "menu":
                // The activity takes ActionBarSherlock menu items, so the plain Robolectric item
                // is wrapped.
                screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
                    new RoboMenuItem(screen.getResources().getIdentifier(step[1], "id", screen.getPackageName()))));
                break;
            case "context":
                // context:G:N sends a context item with group G and item id N, so context:12:0
                // gives group 12 on row 0.
                screen.onContextItemSelected(new RoboMenuItem(Integer.parseInt(step[2])) {
                    @Override
                    public int getGroupId() {
                        return Integer.parseInt(step[1]);
                    }
                });
                break;
            case "play":
                // play:MS passes a millisecond count to device.play.
                device.play(Long.parseLong(step[1]));
                break;
            case "dialog":
                Dialog dialog = showing();
                // dialog:ok clicks the positive button of the showing AlertDialog; any other
                // argument presses back instead.
                if (step[1].equals("ok")) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else {
                    dialog.onBackPressed();
                }
                break;
            case "rotate":
                // A device shows again the managed dialog that was showing
                Integer shown = (showing() != null) ? shadowOf(screen).getLastShownDialogId() : null;
                controller.recreate();
                device.run();
                if (shown != null) {
                    // Shown again on the new activity instance that recreate put into the
                    // controller.
                    controller.get().showDialog(shown);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + step[0]);
        }
        // Every step except restart and kill ends by letting the device run, so show sees the
        // settled screen.
        device.run();
    }

    private void show() {
        Audio60226 screen = (Audio60226) controller.get();
        System.out.println("  action bar: " + screen.getSupportActionBar().getTitle());
        System.out.println("  title: " + text(screen, R.id.track_title)
                           + "  time: " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        ListAdapter adapter = screen.getListAdapter();
        for (int i = 0; (adapter != null) && (i < adapter.getCount()); i++) {
            // A fresh row is built for each index with no recycled view, so it reflects the
            // adapter's current data.
            View row = adapter.getView(i, null, screen.getListView());
            // A visible row_state marks the current track, and only that row gets the playlist's
            // playback state.
            boolean marked = row.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
            System.out.println("  row " + i + ": " + (marked ? "> " : "  ")
                               + ((TextView) row.findViewById(R.id.row_title)).getText()
                               + (marked ? " [" + screen.playlist.getPlaybackState() + "]" : "")
                               + cacheState(screen, ((AudioItem) adapter.getItem(i)).getUri()));
        }
        StringBuilder buttons = new StringBuilder();
        // Lists only the transport buttons that are visible, by resource name, e.g. "play next ".
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next}) {
            View button = screen.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(screen.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("  buttons: " + buttons);
        // The latest toast is not cleared between steps, so once shown it is printed again after
        // every later step.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Printed only when the system ringtone setting has been set.
        String ringtone = Settings.System.getString(device.app.getContentResolver(), Settings.System.RINGTONE);
        if (ringtone != null) {
            System.out.println("  ringtone: " + ringtone);
        }
        Dialog dialog = showing();
        if (dialog != null) {
            System.out.println("  dialog: " + shadowOf(dialog).getTitle());
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                // Falls back to the dialog's visible text fields when the alert has no message.
                System.out.println("    " + (((message != null) && (message.length() > 0)) ? message : dialogText(dialog)));
            }
        }
        // peek leaves the intent queued, so the same started activity keeps being printed after
        // later steps.
        Intent started = shadowOf(device.app).peekNextStartedActivity();
        if (started != null) {
            System.out.println("  started activity: " + started.getAction() + " "
                               + started.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The dialog that shows, or null. */
    private static Dialog showing() {
        // The latest dialog may already be dismissed; only one that is still showing counts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((dialog != null) && dialog.isShowing()) ? dialog : null;
    }

    private static String cacheState(final Audio60226 screen, final String uri) {
        AudioCacheService cache = screen.audioCacheService;
        // Appends nothing for untracked uris or while audioCacheService is null; otherwise gives
        // something like " {cache DOWNLOADED, file}".
        return ((cache != null) && cache.isTracked(uri))
            ? " {cache " + cache.getStatus(uri) + (screen.isCached(uri) ? ", file" : "") + "}" : "";
    }

    private static String dialogText(final Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                                 R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if ((view != null) && (view.getVisibility() == View.VISIBLE)) {
                // Each visible field is followed by " | ", including the last one.
                text.append(view.getText()).append(" | ");
            }
        }
        return text.toString();
    }

    private static String text(final Activity activity, final int id) {
        // String.valueOf turns a null text into the printable "null".
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
