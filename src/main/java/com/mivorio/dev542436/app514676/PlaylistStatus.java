/*
 * Because constants are stored by name, renaming one makes old stored values fail in valueOf.
 */
package com.mivorio.dev542436.app514676;

/** The state of a page's PlaylistManager, stored by name in its preferences (key "STATUS"). */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
