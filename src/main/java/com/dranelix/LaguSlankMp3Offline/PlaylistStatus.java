package com.dranelix.LaguSlankMp3Offline;

/**
 * The status of the last operation that the playlist manager performed on the current playlist.
 * The manager persists its name, so readStatus maps it back with valueOf.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
