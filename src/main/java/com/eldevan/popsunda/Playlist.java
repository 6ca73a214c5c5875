/*
 * Both inner classes guard their state in the same way: setState never moves out of CANCELLED, so
 * a cancel from another thread stays in force, and the loops test for it before each track. A
 * FileLoader must be opened before read, because open sets the file name that read uses. write
 * takes its own file name and uses the Playlist given to the constructor. The JSON holds the
 * header fields plus a tracks array of objects with path, title, description and trackType.
 */
package com.eldevan.popsunda;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. FileLoader keeps it in an app-private JSON file, and PlaylistExpander
 * builds it from string arrays.
 */
public class Playlist {
	public final String id;
	public final String title;
	public String description = "";
	public String author = "";
	public String category = "";
	public String language = "";
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads or writes one playlist file. The state may be set to CANCELLED from another thread; a
	 * read or write then stops between tracks.
	 */
	public static class FileLoader {
		public enum FileState {
			IDLE, OPEN, READING, WRITING, DONE, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.IDLE;
		public long lastModified;
		private final Playlist playlist;
		private String fileName;

		public FileLoader() {
			this(null);
		}

		public FileLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void open(Context context, String name) throws IOException {
			File file = context.getFileStreamPath(name);
			// A missing file, or a directory, fails here. FAILED is assigned directly rather than
			// through setState, so it replaces even CANCELLED.
			if (!file.isFile()) {
				state = FileState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			fileName = name;
			lastModified = file.lastModified();
			setState(FileState.OPEN);
		}

		public Playlist read(Context context) throws IOException {
			setState(FileState.READING);
			try {
				// A missing id, title or tracks array throws JSONException, which is rethrown as
				// IOException with the state set to FAILED. The other fields fall back to empty
				// strings through optString.
				JSONObject json = new JSONObject(PrivateFiles.read(context, fileName));
				Playlist result = new Playlist(json.getString("id"), json.getString("title"));
				result.description = json.optString("description");
				result.author = json.optString("author");
				result.category = json.optString("category");
				result.language = json.optString("language");
				JSONArray tracks = json.getJSONArray("tracks");
				// If a cancel arrives during the read, the playlist is still returned with the
				// tracks read so far, and the state stays CANCELLED. Callers must therefore check
				// isCancelled rather than the result.
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
							track.optString("description"), track.optString("trackType")));
				}
				setState(FileState.DONE);
				return result;
			} catch (JSONException e) {
				setState(FileState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(FileState.FAILED);
				throw e;
			}
		}

		/**
		 * A cancelled or failed write leaves the old file.
		 */
		public void write(Context context, String name) throws IOException {
			setState(FileState.WRITING);
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					// Returning here writes nothing, so the old file stays and the state remains
					// CANCELLED.
					if (isCancelled()) {
						return;
					}
					tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("category", playlist.category).put("language", playlist.language)
						.put("tracks", tracks);
				// No canceller is passed, so once the JSON is built a cancel no longer stops this
				// write.
				PrivateFiles.write(context, name, json.toString(), null);
				setState(FileState.DONE);
			} catch (JSONException e) {
				setState(FileState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(FileState.FAILED);
				throw e;
			}
		}

		/**
		 * Every state change goes through here except the FAILED set in open.
		 */
		private void setState(FileState newState) {
			if (state != FileState.CANCELLED) {
				state = newState;
			}
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean isFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * An opened loader counts as reading even before read is called.
		 */
		public boolean isReading() {
			return state == FileState.OPEN || state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types.
	 */
	public static class PlaylistExpander {
		private enum State {
			PREPARING, EXPANDING, DONE, CANCELLED
		}

		public String description = "";
		public String author = "";
		public String category = "";
		public String language = "";
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile State state = State.PREPARING;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Tracks are added to those from earlier calls, and a call after a cancel adds none.
		 * Shorter arrays give empty entries: files {a, b} with titles {A} give the tracks (a, A)
		 * and (b, "").
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			setState(State.EXPANDING);
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						entry(trackTypes, i)));
			}
			return this;
		}

		private static String entry(String[] values, int i) {
			return i < values.length ? values[i] : "";
		}

		/**
		 * The tracks are copied into a new Playlist, so later addTracks calls do not change it.
		 * build also works after a cancel, and the state then stays CANCELLED.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.language = language;
			playlist.tracks.addAll(tracks);
			setState(State.DONE);
			return playlist;
		}

		private void setState(State newState) {
			if (state != State.CANCELLED) {
				state = newState;
			}
		}

		/**
		 * Unlike FileLoader, the expander is cancelled through this method. It assigns the state
		 * directly, so the cancel overrides any state.
		 */
		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPreparing() {
			return state == State.PREPARING;
		}

		public boolean isExpanding() {
			return state == State.EXPANDING;
		}
	}
}
