/*
 * Turns a style name into a style value; load keeps no state, ignores the context and returns the
 * name it was given.
 */
package com.valmetec.kirtan;

import android.content.Context;

/**
 * Provides named action bar styles; the app ships none, so a style is just its name.
 */
public final class ThemeProvider {
    /**
     * Load a named style.
     *
     * @param   context         Context object
     * @param   name            style name
     *
     * @return  the style name
     */
    public String load(final Context context, final String name) {
        return name;
    }
}
