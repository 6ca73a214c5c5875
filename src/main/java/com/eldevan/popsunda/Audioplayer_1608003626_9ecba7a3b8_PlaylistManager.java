/*
 * Runs playlist work one queued request at a time on a background thread: loading a playlist file,
 * building an expanded playlist from string-array resources, and saving a playlist. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static readers. Results go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static field that the expand and save actions use as input, so a
 * load or setSharedPlaylist must come first. A cancel intent is handled in onStartCommand on the
 * main thread, which sets flags that the worker checks after loading or expanding.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608003626_9ecba7a3b8_PlaylistManager extends IntentService {
	/**
	 * Broadcasts below add "broadcast.*" to this same prefix, so receivers can filter on
	 * getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.eldevan.popsunda.Audioplayer_1608003626_9ecba7a3b8.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extra keys use their own prefix, separate from the action prefix; onHandleIntent also builds
	 * the expand resource-id keys inline from it.
	 */
	private static final String BUNDLE_PREFIX = "com.eldevan.popsunda.PlaylistManager.";
	private static final String FILENAME = BUNDLE_PREFIX + "extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = BUNDLE_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Used only when a load intent has no max-age extra. createLoadIntent always puts 0, so its
	 * intents skip the staleness check. The value is 86,400,000 ms.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Preferences file shared by putStatus and readStatus, so the last status outlives the service
	 * instance.
	 */
	private static final String STRING_PREFS_NAME = "com.eldevan.popsunda.Audioplayer_1608003626_9ecba7a3b8.PlaylistManager";
	
	/**
	 * The worker thread assigns a new object here for each request, while onStartCommand and
	 * onDestroy on the main thread cancel the current one.
	 */
	private volatile Playlist.FileLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so it outlives each service instance; the load and expand broadcasts and
	 * setSharedPlaylist write it, and expand and save read it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;

    public Audioplayer_1608003626_9ecba7a3b8_PlaylistManager() {
        super("Audioplayer_1608003626_9ecba7a3b8_PlaylistManager");
    }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608003626_9ecba7a3b8_PlaylistManager.class);
		
		intent.putExtra(FILENAME, filename);
		
		// A maximum age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this; onCreate runs before any onHandleIntent call.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
		// A running read or write is marked cancelled unless the status is SAVING, so a save in
		// progress is not interrupted.
		if(status != PlaylistStatus.SAVING &&  
				loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.FileLoader.FileState.CANCELLED;
		}
		
		if(expander != null && (expander.isPreparing() || expander.isExpanding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(FILENAME);
            	long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
            	
            	Playlist playlist = null;
            	
            	// A null or empty filename fails at once with ERROR_LOADING; for null, the error
            	// broadcast has no filename extra.
            	if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after loading, so a cancel that arrived during the read discards the
				// result and sends CANCELLED_LOADING.
				if(cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}            	
				
				// A null result covers STALE, NOT_FOUND, ERROR_LOADING or a read that yields
				// nothing; the broadcast carries whatever status loadPlaylist left.
				if(playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}            	
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Without a prior load or setSharedPlaylist, this fails with ERROR_EXPANDING and a
            	// broadcast with no extras except the status.
            	Playlist sourcePlaylist = Audioplayer_1608003626_9ecba7a3b8_PlaylistManager.sharedPlaylist;
            	
				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Stored in a local so the later error broadcasts can name the source playlist.
				String sourcePlaylistId = sourcePlaylist.id;
            	
            	Playlist expandedPlaylist = null;
            	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            	String filename;
            	boolean saveAfterExpanding;
            	
            	// The four resource ids default to 0 when their extras are missing; all four
            	// arrays are passed together to addTracks.
            	filesResId = intent.getIntExtra(BUNDLE_PREFIX + 
            			"extra.FILES_RES_ID", 0);
            	
            	titlesResId = intent.getIntExtra(BUNDLE_PREFIX + 
            			"extra.TITLES_RES_ID", 0);
            	
            	descriptionsResId = intent.getIntExtra(BUNDLE_PREFIX + 
            			"extra.DESCRIPTIONS_RES_ID", 0);
            	trackTypesResId = intent.getIntExtra(BUNDLE_PREFIX + 
            			"extra.TRACK_TYPES_RES_ID", 0);
            	
            	filename = intent.getStringExtra(FILENAME);
            	
                // Saving needs the flag set and a filename that is not empty. A null filename
                // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                		BUNDLE_PREFIX + 
                		"extra.SAVE_AFTER_EXPANDING", false);
                
            	if(cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylist.id);
            		return;
            	} else {
	            	if(sourcePlaylist != null) {
	            		Resources resources = getResources();
	            		if(resources != null) {
							// The expander takes the source id and title, and the other metadata
							// is copied next, before tracks are added and build() runs.
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	
				            	expander.description = sourcePlaylist.description;
				            	expander.author = sourcePlaylist.author;
				            	expander.category = sourcePlaylist.category;
				            	expander.language = sourcePlaylist.language;
				            	
				            	expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
				            			.build();
							}
						}
	            	}
            	}
            	
            	// A cancel from the main thread during expansion ends the request here, so no
            	// partial playlist is published or saved.
            	if((expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            		
            		return; // Don't save a cancelled/partially loaded playlist
			    }
            	
            	if(expandedPlaylist != null) {
            		// The order is: status EXPANDED, notify AudioService, broadcast (which
            		// replaces the shared playlist), then an optional save that sets SAVING and
            		// then SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		
	            	AudioService.playlistExpanded(expandedPlaylist);
	            		
	            	broadcastPlaylistExpanded(expandedPlaylist);
	            	
	            	if(saveAfterExpanding) {
	            		savePlaylist(expandedPlaylist, filename);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, sourcePlaylistId);
            	}
            } else if(ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	
            	// Saves whatever is currently shared; a null playlist or filename ends in
            	// ERROR_SAVING.
            	Playlist playlist = Audioplayer_1608003626_9ecba7a3b8_PlaylistManager.sharedPlaylist;
            	String filename = intent.getStringExtra(FILENAME);
            	
            	savePlaylist(playlist, filename);
            }  else if(ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel
		// reaches the work already running instead of waiting behind it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if(loader != null) {
				loader.state = Playlist.FileLoader.FileState.CANCELLED;
			}
			
			if(expander != null) {
				expander.cancel();
			}
			
			// stopSelf() without a start id stops the service even when other requests are still
			// queued.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * If the loader reports cancelled but not failed after open, no status is set here and LOADING
     * stays stored.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
    	loader = new Playlist.FileLoader();
    	Playlist retrievedPlaylist = null;
    	if(loader != null) {
        	try {
        		long loadingStartTime = System.currentTimeMillis();

	        	loader.open(this, filename);

	        	if(!loader.isCancelled() && !loader.isFailed()) {
	        		// With maxAge 86,400,000 and a file modified 90,000,000 ms before the start,
	        		// fileAge exceeds maxAge, so the result is STALE and null. A negative age,
	        		// from a timestamp in the future, is also stale. A maxAge of 0 skips this
	        		// check.
	        		long fileAge = loadingStartTime - loader.lastModified;
	        		if(maxAgeInMillisecs > 0 &&
	        				(fileAge < 0 || fileAge > maxAgeInMillisecs)) {
	        			
	                    setStatus(PlaylistStatus.STALE);
	                    return null;
	        		}

					retrievedPlaylist = loader.read(this);
	                setStatus(PlaylistStatus.FRESH);
	                
					// AudioService is told before any broadcast is sent.
					AudioService.playlistLoaded(retrievedPlaylist);
	        	} else if(loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
			} catch(FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, and it
				// maps to its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}  
    	}
    	
    	return retrievedPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Success returns early. A null playlist, a null or empty filename, or an IOException
    	// falls through to ERROR_SAVING and an error broadcast.
    	if(playlist != null && (filename != null && !"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Replacing the loader field means a cancel or onDestroy acts on this writer;
    		// onDestroy leaves it alone while the status is SAVING.
    		loader = new Playlist.FileLoader(playlist);
	    	if(loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}    
	    	}
    	}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	private void setStatus(PlaylistStatus status) {
		// The field and the preferences are updated together; readers in other components see only
		// the preferences copy.
		this.status = status;
		putStatus(STATUS, status);
	}	
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The shared playlist is set before sending, so receivers that call getSharedPlaylist get
		// the new one.
		sharedPlaylist = playlist;
		
		intent.putExtra(BUNDLE_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(BUNDLE_PREFIX + "extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(BUNDLE_PREFIX + "extra.STATUS", status.name());
		intent.putExtra(BUNDLE_PREFIX + "extra.FILENAME", filename);
	
		broadcastManager.sendBroadcast(intent);
    }    
	
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(BUNDLE_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
    }
    
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Audioplayer_1608003626_9ecba7a3b8_PlaylistManager.sharedPlaylist = expandedPlaylist;

		intent.putExtra(BUNDLE_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}	
	
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is always included; filename and playlist id are added only when they are
		// non-null.
		intent.putExtra(BUNDLE_PREFIX + "extra.STATUS", status.name());
		if(filename != null) {
			intent.putExtra(BUNDLE_PREFIX + "extra.FILENAME", filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(BUNDLE_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
	
		broadcastManager.sendBroadcast(intent);    	
    }
    
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences stringSettings = getSharedPreferences(STRING_PREFS_NAME, Context.MODE_PRIVATE);
		if (stringSettings != null) {
			SharedPreferences.Editor stringEdit = stringSettings.edit();
			if (stringEdit != null) {
				stringEdit.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value once setStatus
				// returns; callers here run on the worker thread.
				stringEdit.commit();
			}
		}
	}
    
    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences stringSettings = contextWrapper.getSharedPreferences(STRING_PREFS_NAME, Context.MODE_PRIVATE);
		if(stringSettings != null) {
			if(stringSettings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(stringSettings.getString(
						STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns whatever the last load, expand or setSharedPlaylist stored, which may be null.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Lets callers supply input for expand or save without a load.
	 */
	static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }

	/**
	 * These checks read the stored status, so they report the last state set even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
