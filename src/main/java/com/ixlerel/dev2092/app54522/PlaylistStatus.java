package com.ixlerel.dev2092.app54522;

/** A playlist manager's status; persisted and broadcast by name. */
public enum PlaylistStatus {
    /**
     * Persisted and broadcast by name; renaming a constant breaks stored and received values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
