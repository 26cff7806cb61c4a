/*
 * Lists the playlist manager's load, expand and save outcomes; the names must match the STATUS
 * extras, because the receiver parses them with valueOf.
 */
package com.valmetec.kirtan;

/**
 * Outcome of the playlist manager's last step, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
