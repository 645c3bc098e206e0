/*
 * Statuses come in three groups, each an in-progress value followed by its outcomes, with UNKNOWN
 * before any step has run.
 */
package com.bramemex.duetnellakharismaferygerry;

/**
 * Progress of a playlist manager's load, expand or save. The names are persisted in preferences
 * and sent in broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
