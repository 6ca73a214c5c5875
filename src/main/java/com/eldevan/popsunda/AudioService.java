package com.eldevan.popsunda;

/**
 * Keeps the playlist that the player plays from, as the playlist manager hands it on.
 */
public final class AudioService {
	/**
	 * Volatile, so a playlist stored from another thread is seen on the next read; null until one
	 * arrives.
	 */
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist aPlaylist) {
		playlist = aPlaylist;
	}

	static void playlistExpanded(Playlist aPlaylist) {
		playlist = aPlaylist;
	}

	static Playlist getPlaylist() {
		return playlist;
	}
}
