/*
 * Holds one framework media session for the whole app in a static field. register builds it on the
 * application context and wires its callback to start AudioService with play, pause, next,
 * previous and stop actions. It also registers a receiver for STATE_CHANGED that hands each state
 * to setState. setState rewrites the playback state with the same ACTIONS set every time, so the
 * session accepts the same buttons in every state.
 */
package com.valmetec.kirtan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Sends media button presses (play, pause, play/pause, next, previous, stop) to AudioService as
 * the on-screen buttons do. The framework acts on a button only when the session's playback
 * state lists its action, and play/pause picks pause only while the state is playing, so the
 * session state follows AudioService's STATE_CHANGED broadcasts.
 */
final class MediaSession {

    // Actions the session accepts
    private static final long ACTIONS = android.media.session.PlaybackState.ACTION_PLAY |
        android.media.session.PlaybackState.ACTION_PAUSE |
        android.media.session.PlaybackState.ACTION_PLAY_PAUSE |
        android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT |
        android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS |
        android.media.session.PlaybackState.ACTION_STOP;

    // The one session of the app, created by the first register call
    private static android.media.session.MediaSession session;

    /**
     * Private constructor, since the class has only static members.
     */
    private MediaSession() {
    }

    /**
     * Register the active media session once. Its callback starts AudioService with the matching
     * action.
     *
     * @param activity Activity that registers the session
     */
    static void register(final Activity activity) {
        // Later calls, from any activity, keep the first session and its receiver, so the receiver
        // is registered only once.
        if (session != null) {
            return;
        }
        // The application context is used so that the session, callback and receiver do not hold
        // on to the activity that called register.
        final Context context = activity.getApplicationContext();
        session = new android.media.session.MediaSession(context, "AudioService");
        session.setCallback(new android.media.session.MediaSession.Callback() {
            @Override
            public void onPlay() {
                send(context, AudioService.ACTION_PLAY);
            }

            @Override
            public void onPause() {
                send(context, AudioService.ACTION_PAUSE);
            }

            @Override
            public void onSkipToNext() {
                send(context, AudioService.ACTION_NEXT);
            }

            @Override
            public void onSkipToPrevious() {
                send(context, AudioService.ACTION_PREVIOUS);
            }

            @Override
            public void onStop() {
                send(context, AudioService.ACTION_STOP);
            }
        });
        // The session reports stopped until the first STATE_CHANGED broadcast arrives.
        setState(PlaybackState.Stopped);
        IntentFilter filter = new IntentFilter("com.valmetec.kirtan.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context c, final Intent intent) {
                // A missing or unknown STATE extra makes valueOf throw here on the main thread.
                setState(PlaybackState.valueOf(
                    intent.getStringExtra("com.valmetec.kirtan.extra.STATE")));
            }
        };
        // From Android 13 on, a runtime receiver must say whether it is exported; it is not, so
        // other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The session is activated last, once its callback and state are in place.
        session.setActive(true);
    }

    /**
     * Set the session's playback state from the service state
     */
    private static void setState(final PlaybackState state) {
        // Stopped is the default, so Stopped and any state not matched below show as stopped,
        // while Preparing, for example, shows as buffering.
        int sessionState = android.media.session.PlaybackState.STATE_STOPPED;
        if (state == PlaybackState.Playing) {
            sessionState = android.media.session.PlaybackState.STATE_PLAYING;
        } else if (state == PlaybackState.Paused) {
            sessionState = android.media.session.PlaybackState.STATE_PAUSED;
        } else if (state == PlaybackState.Preparing) {
            sessionState = android.media.session.PlaybackState.STATE_BUFFERING;
        }
        // The position is reported as unknown and the speed as 1.
        session.setPlaybackState(new android.media.session.PlaybackState.Builder()
            .setActions(ACTIONS)
            .setState(sessionState, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build());
    }

    /**
     * Start AudioService with an action intent
     */
    private static void send(final Context context, final String action) {
        // Each press starts the service with an explicit intent whose action names the command,
        // with a null data uri.
        context.startService(new Intent(action, null, context, AudioService.class));
    }
}
