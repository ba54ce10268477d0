/*
 * A plain list of states: it holds no data, and nothing in it orders or checks the moves between
 * them.
 */
package com.norvotec.app;

/**
 * Where the playlist manager stands with loading, expanding and saving a playlist.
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
