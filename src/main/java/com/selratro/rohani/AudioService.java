/*
 * Holds in a volatile static field the playlist PlaylistManager last handed over after a load or
 * an expansion; the latest call wins.
 */
package com.selratro.rohani;

/**
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the
 * playlist that the playlist manager hands it as the one to play.
 */
public class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist list) {
		playlist = list;
	}

	static void onPlaylistExpanded(Playlist list) {
		playlist = list;
	}
}
