package com.ralreria.Keroncong;

/**
 * States of a playlist manager. The names are persisted in preferences and sent in the STATUS
 * extra, and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING,
	CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
