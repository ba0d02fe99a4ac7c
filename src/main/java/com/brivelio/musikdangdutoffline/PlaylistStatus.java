/*
 * Lists the states of a playlist manager, grouped as LOADING, EXPANDING and SAVING, each followed
 * by its outcomes. Renaming a constant changes the name that is stored and sent.
 */
package com.brivelio.musikdangdutoffline;

// The state of a playlist manager. The names are stored in preferences and sent in broadcasts.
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
