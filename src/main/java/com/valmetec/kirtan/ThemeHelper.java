/*
 * Static helpers called around the activity's action bar and options menu. The theme id and title
 * come from the application's manifest data and string resources, the style, theme, background and
 * menu hooks do nothing, and only handleMenuItem acts, by opening the about dialog. No state is
 * kept, so the methods may be called in any order.
 */
package com.valmetec.kirtan;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Theme helpers for the activity and its action bar. The theme itself comes from the manifest.
 */
public final class ThemeHelper {
    /**
     * Not instantiable; every member is static.
     */
    private ThemeHelper() {
    }

    /**
     * Return the application's theme id.
     *
     * @param   context         Context object
     *
     * @return  theme resource id from the manifest
     */
    public static int getThemeId(final Context context) {
        // Reads the theme attribute of the application entry, not a theme set on any activity.
        return context.getApplicationInfo().theme;
    }

    /**
     * Nothing to apply: the app supplies no style, the manifest theme styles the action bar.
     */
    public static void applyStyle(final ActionBar actionBar, final boolean inverse, final String style) {
    }

    /**
     * Nothing to apply: the manifest theme is already in effect.
     */
    public static void applyTheme(final Activity activity, final ActionBar actionBar, final int themeId) {
    }

    /**
     * Nothing to apply: the action bar background comes from the manifest theme.
     */
    public static void applyBackground(final ActionBar actionBar, final int themeId) {
    }

    /**
     * Nothing to apply: menu items keep the manifest theme's look.
     */
    public static void styleMenu(final MenuInflater inflater, final Menu menu) {
    }

    /**
     * Handle the options menu items common to the app: the about item shows the about dialog.
     *
     * @param   activity        Activity showing the menu
     * @param   item            selected MenuItem
     *
     * @return  true when the item was handled
     */
    public static boolean handleMenuItem(final Activity activity, final MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // Opens the activity's managed dialog under Audio60226's DIALOG_ABOUT id.
            activity.showDialog(Audio60226.DIALOG_ABOUT);
            return true;
        }
        // False tells the caller the item is not one of these, so it can handle the item itself.
        return false;
    }

    /**
     * Return the title shown for the theme: the application's label.
     *
     * @param   context         Context object
     * @param   themeId         theme resource id
     *
     * @return  application name
     */
    public static String getTitle(final Context context, final int themeId) {
        // themeId is not consulted, so every theme gives the same title.
        return context.getString(R.string.app_name);
    }
}
