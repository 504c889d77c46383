/*
 * PlaylistManager stores these values by name in shared preferences, so a renamed constant makes a
 * previously stored name fail valueOf.
 */
package com.selratro.rohani;

/**
 * What the playlist manager is doing, or how its last load, expansion or save ended.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
