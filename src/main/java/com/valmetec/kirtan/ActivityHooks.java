/*
 * Gives activities one static entry point per lifecycle event, from creation through pause, resume
 * and back presses to launching another activity. Every method body is empty, so calling them in
 * any order, any number of times or with a null activity has no effect. The private constructor
 * keeps the class from being instantiated.
 */
package com.valmetec.kirtan;

import android.app.Activity;

/**
 * Lifecycle hook points called by the activities; the app leaves them empty.
 */
public final class ActivityHooks {
    private ActivityHooks() {
    }

    /** Called when the activity has been created. */
    public static void init() {
    }

    /** Called from onStart. */
    public static void onStart(final Activity activity) {
    }

    /** Called from onStop. */
    public static void onStop(final Activity activity) {
    }

    /** Called from onPause. */
    public static void onPause(final Activity activity) {
    }

    /** Called from onResume. */
    public static void onResume(final Activity activity) {
    }

    /** Called from onDestroy. */
    public static void onDestroy(final Activity activity) {
    }

    /** Called from onBackPressed. */
    public static void onBackPressed(final Activity activity) {
    }

    /** Called from onRestart. */
    public static void onRestart() {
    }

    /** Called before an activity is launched. */
    public static void prepareLaunch() {
    }
}
