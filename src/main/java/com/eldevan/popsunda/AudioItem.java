package com.eldevan.popsunda;

/**
 * One track of a playlist; path is its URL or local file.
 */
public class AudioItem {
	/**
	 * Also the key of the track's entry in the audio cache.
	 */
	public final String path;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
