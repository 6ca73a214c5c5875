/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Callers send intents with the LOAD, EXPAND, SAVE or CANCEL action.
 * onStartCommand handles CANCEL at once on the calling thread, while onHandleIntent handles the
 * other actions one at a time. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static is... helpers can read progress from any context. A static
 * field holds the playlist last loaded or expanded; SAVE and EXPAND read it, and a successful load
 * or expansion replaces it.
 */
package com.eldevan.popsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * loading and saving of a playlist on a background service thread, allowing the
 * work to continue without a dependency on the lifecycle of the creating
 * Activity.
 */
public class AudioplayerPlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.eldevan.popsunda.Audioplayer_1605577506_cf52237dd2.PlaylistManager.";
	/**
	 * Name of the private preferences file, which holds only the status string under KEY_STATUS;
	 * readStatus and putStatus must use the same name.
	 */
	private static final String PREFERENCES = "com.eldevan.popsunda.Audioplayer_1605577506_cf52237dd2.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_BASE = ACTION_PREFIX + "action.";
	private static final String BROADCAST_BASE = ACTION_PREFIX + "broadcast.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_BASE = "com.eldevan.popsunda.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ITEM_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_STATUS = EXTRA_BASE + "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so it is
	 * volatile, like fileHandler and expander, which the worker replaces and the main thread
	 * cancels.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.FileLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the value last persisted; broadcastError and broadcastPlaylistNotLoaded send its
	 * name as the reason for the outcome.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any single service instance; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;

	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1605577506_cf52237dd2_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist from file. This intent is
	 * supposed to be passed to the Service using the startService method.<br>
	 * The result will be broadcast in an intent with one of the following
	 * actions: BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED or
	 * BROADCAST_ERROR. The broadcast intents will contain the name of the file
	 * containing the playlist and - when a playlist has been successfully
	 * loaded - the ID of the loaded playlist or - when the playlist was not
	 * successfully loaded - the status describing the problem.
	 *
	 * @param fileName
	 *            The name of the file with the playlist to load
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		// A new loader for each call, kept in the field so onStartCommand or onDestroy can mark it
		// cancelled during the read.
		fileHandler = new Playlist.FileLoader();
		Playlist result = null;
		boolean fileExists = false;
		try {
			long now = System.currentTimeMillis();
			fileHandler.open(this, fileName);
			// open reports a cancelled or failed open through the loader's state flags; in either
			// case nothing is read.
			fileExists = !(fileHandler.isCancelled() || fileHandler.isFailed());
			long playlistAge = now - fileHandler.lastModified;
			// Example: with a max age of 86,400,000 ms (one day) and a file modified 90,000,000 ms
			// ago, the age exceeds the limit, so the status becomes STALE and null is returned,
			// which leads to a NOT_LOADED broadcast. A negative age, from a modification time
			// later than now, also counts as stale.
			if (fileExists && maxAgeMilliSecs > 0L
					&& (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				if (fileExists) {
					result = fileHandler.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(result);
				} else if (fileHandler.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
		} catch (FileNotFoundException e) {
			// NOT_FOUND later reaches listeners as the reason in the NOT_LOADED broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is turned
	 * back into the constant with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		final PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (preferences == null) {
			return unknown;
		}
		if (preferences.contains(KEY_STATUS)) {
			return PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return unknown;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist aNewCurrentPlaylist) {
		currentPlaylist = aNewCurrentPlaylist;
	}

	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist, or a null or empty name, skips writing and falls through to
		// ERROR_SAVING and an error broadcast, as does an IOException from write.
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while the status is SAVING, which makes onDestroy leave the
			// write running.
			fileHandler = new Playlist.FileLoader(pl);
			try {
				fileHandler.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The field is set first, so broadcasts built afterwards carry the new value; it is then
	 * persisted for the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus aStatus) {
		SharedPreferences p = this.getSharedPreferences(
				PREFERENCES, Context.MODE_PRIVATE);
		if (p == null) {
			return;
		}
		SharedPreferences.Editor edit = p.edit();
		if (edit != null) {
			edit.putString(key, aStatus.name());
			// commit writes synchronously on the worker thread, so the status is stored before any
			// broadcast that follows it.
			edit.commit();
		}
	}

	/**
	 * The status is always included; the file name and playlist ID are added only when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ITEM_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast method can rely on
		// broadcaster being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the file handler unless a save is in progress
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isReading() ||
				fileHandler.isWriting())) {
			fileHandler.state = Playlist.FileLoader.FileState.CANCELLED;
		}
		// Cancel the expander
		if (expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets it to 0.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			Playlist aNewPlaylist = null;
			if (fileName != null && !"".equals(fileName)) {
				aNewPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Cancellation is checked after loading, so a CANCEL that arrives during the read
			// turns even a successful load into CANCELLED_LOADING with no LOADED broadcast; an
			// expander that was cancelled earlier in this instance also counts as a cancellation.
			if (!cancelled && (fileHandler == null || !fileHandler.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (aNewPlaylist != null) {
					broadcastPlaylistLoaded(aNewPlaylist, fileName);
				} else {
					broadcastPlaylistNotLoaded(fileName);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expand the current playlist with the tracks from the given resources
			setStatus(PlaylistStatus.EXPANDING);
			// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
			// partway through the expansion.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currPlId = sourcePlaylist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs both the flag and a non-empty name; a null name passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist aPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res == null) {
					// No resources, nothing to expand
				} else {
					// Kept in the field so a CANCEL can reach it. The new playlist takes the
					// source's id, title and metadata, and its tracks come from four parallel
					// resource arrays.
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.title);
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res
							.getStringArray(descriptionsResId);
					String[] trackTypes = res
							.getStringArray(trackTypesResId);
					expander.description = sourcePlaylist.description;
					expander.author = sourcePlaylist.author;
					expander.category = sourcePlaylist.category;
					expander.language = sourcePlaylist.language;
					aPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			} else {
				// Empty playlist
				aPlaylist = null;
			}
			// Cancellation takes precedence over a built result and is reported with the source
			// playlist's ID.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlId);
				return;
			} else if (aPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first; the broadcast then makes aPlaylist current, and only
				// after that is the optional save run, which sends its own SAVED or error
				// broadcast.
				AudioService.playlistExpanded(aPlaylist);
				broadcastPlaylistExpanded(aPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(aPlaylist, fileName);
				}
				return;
			} else {
				// Reached when getResources returned null, which leaves aPlaylist null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			Playlist pl = getCurrentPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled on the onStartCommand level
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		// This runs on the main thread before super queues the intent, so CANCEL takes effect
		// while the worker is still busy; the queued CANCEL itself does nothing in onHandleIntent.
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (null != fileHandler) {
				fileHandler.state = Playlist.FileLoader.FileState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see the new one.
			AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ITEM_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}


	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ITEM_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The status sent here is the one loadPlaylist left behind, such as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
}
