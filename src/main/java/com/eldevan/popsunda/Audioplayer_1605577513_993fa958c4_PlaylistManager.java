/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each step writes its PlaylistStatus
 * both to a volatile field and to a private SharedPreferences file, so the static status checks
 * can read progress from any context. Results go out as local broadcasts, and a loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, so one must be
 * set before those actions. Cancelling happens in onStartCommand on the main thread, by flagging
 * the loader, the expander and the cancelled field that the worker checks.
 */
package com.eldevan.popsunda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605577513_993fa958c4_PlaylistManager extends IntentService 
{
	/**
	 * Actions and broadcast names are built from this prefix, while extras use the shorter
	 * EXTRA_PREFIX, so the two kinds of key differ in their stems.
	 */
	private static final String KEY_PREFIX = "com.eldevan.popsunda.Audioplayer_1605577513_993fa958c4.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.eldevan.popsunda.PlaylistManager.";
	private static final String PREFS_NAME = "com.eldevan.popsunda.Audioplayer_1605577513_993fa958c4.PlaylistManager";
	/**
	 * Key inside the PREFS_NAME file under which the status enum's name is stored.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_LOADED_BROADCAST_NAME = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_NAME = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_NAME = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_NAME = KEY_PREFIX + "broadcast.ERROR";
	private static final String FILE_NAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	
	// Defaults
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	
	// IntentService actions
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	/**
	 * Each action is routed in onHandleIntent, except CANCEL, which acts in onStartCommand.
	 */
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	
	/**
	 * Assigned in onCreate; every broadcast method relies on it being set.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.FileLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN for each new instance, while the persisted copy in preferences outlives
	 * the instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	// The currently loaded playlist
	private static Playlist currentPlaylist;
	
	public Audioplayer_1605577513_993fa958c4_PlaylistManager()
	{
		super("Audioplayer_1605577513_993fa958c4_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns the freshness test in loadPlaylist off, so a file of any age is read;
	 * only an intent without this extra gets the 24-hour default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605577513_993fa958c4_PlaylistManager.class);
		intent.putExtra(FILE_NAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	}
	
	/**
	 * Returns a playlist only when the open succeeds, is neither cancelled nor failed, and passes
	 * the age test, setting FRESH, STALE, ERROR_LOADING or NOT_FOUND on the way. The loader is
	 * kept in a field so a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.FileLoader();
		if (loader != null)
		{
			PlaylistStatus failure;
			try
			{
				// Taken before open so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if ((loader.isCancelled() == false) && (loader.isFailed() == false))
				{
					// Example: maxAge 86400000 and a file modified 90000000 ms ago gives age
					// 90000000 > maxAge, so STALE and no read; a negative age, from a modified
					// time after now, is also stale unless maxAge <= 0.
					long age = now - loader.lastModified;
					if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs)))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.playlistLoaded(playlist);
					}
					// Stale file
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled open falls through here with a null playlist and no new status; the
				// caller reports it as CANCELLED_LOADING.
				return playlist;
			}
			// We couldn't find the file, so return a null playlist
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one to get NOT_FOUND.
				failure = PlaylistStatus.NOT_FOUND;
			}
			// Couldn't load the file, so return a null playlist
			catch (IOException e)
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			
			// Reached only from the catches, because the try block returns on every other path.
			setStatus(failure);
		}
		
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN when the key is absent; the stored string is whatever saveStatus
	 * wrote, an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	/**
	 * Static, so the playlist outlives a single service instance and is shared by EXPAND, SAVE and
	 * outside callers.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// Save the passed-in playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist
			loader = new Playlist.FileLoader(playlist);
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				// Returning here keeps the success path clear of the error status below.
				return;
			}
			// Couldn't save the playlist file
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Reached on bad arguments or on an IOException from write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Field and preferences are updated together so in-process reads and the static checks agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_NAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus right after
				// setStatus returns sees the new value.
				ed.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so every caller sets the error status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_NAME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
			intent.putExtra(FILE_NAME_EXTRA, filename);
		if (id != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, id);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// onCreate runs before any onHandleIntent, so broadcasts always have a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any file work still in progress, unless a save is running
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
		{
			// Sets the loader state directly; the worker sees it through isCancelled.
			loader.state = Playlist.FileLoader.FileState.CANCELLED;
		}
			
		if ((expander != null) && (expander.isPreparing() || expander.isExpanding()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILE_NAME_EXTRA);
				// Without the extra the 24-hour default applies; createLoadIntent passes 0 to
				// disable the age test.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS_DEFAULT);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Only broadcast the result if we haven't been cancelled
					if (!cancelled && ((loader == null) || (loader.isCancelled() == false)) && ((expander == null) || (expander.isCancelled() == false)))
					{
						if (playlist != null)
						{
							// Broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_NAME);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before sending, so a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(FILE_NAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_NAME);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries NOT_FOUND, STALE or ERROR_LOADING, depending on how
							// loadPlaylist ended.
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILE_NAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Overwrites whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename ends here without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Stays null when there is no current playlist, so that error broadcast carries no
				// id.
				String id = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist nonExpandedPlaylist = Audioplayer_1605577513_993fa958c4_PlaylistManager.getCurrentPlaylist();
				if (nonExpandedPlaylist != null)
				{
					id = nonExpandedPlaylist.id;
					
					// All four array ids must be supplied; the 0 default is not a valid resource
					// id for getStringArray.
					int files = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titles = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILE_NAME_EXTRA);
					boolean shouldSave = false;
					// A null filename also passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(filename))
					{
						shouldSave = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived earlier stops the work before any expander is built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, nonExpandedPlaylist.id);
						return;
					}
					else if (nonExpandedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks or build run.
							expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.title);
							String[] allFiles = res.getStringArray(files);
							String[] allTitles = res.getStringArray(titles);
							String[] allDescriptions = res.getStringArray(descriptions);
							String[] allTrackTypes = res.getStringArray(trackTypes);
							expander.description = nonExpandedPlaylist.description;
							expander.author = nonExpandedPlaylist.author;
							expander.category = nonExpandedPlaylist.category;
							expander.language = nonExpandedPlaylist.language;
							expandedPlaylist = expander.addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
						}
					}
					
					// Check whether we've been cancelled
					if ((expander != null) && (expander.isCancelled() == true))
					{
						// A cancel during expanding wins over any result that was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told first, then the current playlist is replaced and
						// the broadcast sent.
						AudioService.playlistExpanded(expandedPlaylist);
						
						// Broadcast playlist expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_NAME);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (shouldSave)
						{
							// The save runs after the expanded broadcast, so receivers get
							// EXPANDED and then SAVED or an error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Reached when getResources returned null and no playlist was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			// Explicit request to save the passed-in playlist
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				
				// Save the current playlist, passed in
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILE_NAME_EXTRA));
			}
			// Cancelling is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancelled flag stays true for this instance, so later queued LOADs end
	 * as CANCELLED_LOADING and EXPANDs as CANCELLED_EXPANDING.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Cancel any outstanding file loading request
				if (loader != null)
				{
					// Set directly, as in onDestroy, for the worker's loader to notice.
					loader.state = Playlist.FileLoader.FileState.CANCELLED;
				}
				
				// Cancel any outstanding expand request
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stop the service
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, which onHandleIntent then leaves
		// alone.
		return super.onStartCommand(intent, flags, startId);
	}
}
