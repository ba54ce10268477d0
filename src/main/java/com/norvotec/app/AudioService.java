/*
 * Two static setters store a playlist in one volatile field, so a playlist set on one thread is
 * seen by any thread that reads playlist.
 */
package com.norvotec.app;

/**
 * The part of the playback service that the playlist manager calls: it keeps the playlist that
 * playback is to use. Playback itself is not part of this project.
 */
public class AudioService {

	/**
	 * The playlist that playback is to use.
	 */
	static volatile Playlist playlist = null;

	static void onPlaylistLoaded(Playlist loaded_playlist) {
		
		playlist = loaded_playlist;
		
	}
	
	static void onPlaylistExpanded(Playlist expanded_playlist) {
		
		playlist = expanded_playlist;
		
	}
	
}
