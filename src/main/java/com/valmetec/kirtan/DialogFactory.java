/*
 * Static helpers: createAboutDialog builds the about dialog, and prepareAboutDialog sets the
 * message again on an existing one. Both take their text from aboutText, which reads the version
 * from the package manager.
 */
package com.valmetec.kirtan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Builds the app's common dialogs.
 */
public final class DialogFactory {
    /**
     * Private constructor, since the class has only static members.
     */
    private DialogFactory() {
    }

    /**
     * Create the about dialog, titled with the application name.
     *
     * @param   activity        Activity owning the dialog
     *
     * @return  AlertDialog with an OK button
     */
    public static AlertDialog createAboutDialog(final Activity activity) {
        // The app name fills the about_title format here and is read again inside aboutText for
        // the message.
        final String name = activity.getString(R.string.app_name);
        // A message is set here so the dialog keeps its message view for prepareAboutDialog
        return new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.about_title, name))
            .setMessage(aboutText(activity))
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }

    /**
     * Set the about dialog's message to the application name and version.
     *
     * @param   dialog          Dialog made by createAboutDialog
     */
    public static void prepareAboutDialog(final Dialog dialog) {
        ((AlertDialog) dialog).setMessage(aboutText(dialog.getContext()));
    }

    /**
     * Return the about text: application name and version name.
     */
    private static String aboutText(final Context context) {
        // Starts empty so that a failed lookup still gives the text, with an empty version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // The error is only printed, and the dialog still shows with the empty version.
            e.printStackTrace();
        }
        // about_text is formatted with the app name as its first argument and the version as its
        // second.
        return context.getString(R.string.about_text, context.getString(R.string.app_name), version);
    }
}
