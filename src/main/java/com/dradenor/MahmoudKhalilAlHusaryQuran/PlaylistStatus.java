package com.dradenor.MahmoudKhalilAlHusaryQuran;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. Stored by name in SharedPreferences
 * and sent by name in the STATUS extra, so the constant names must not change.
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
