/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time, and reports each outcome through in-process local broadcasts. onHandleIntent dispatches by
 * action. Load reads a file through a Playlist.FileLoader with an age check. Expand rebuilds the
 * current playlist from four string-array resources and can then save it. Save writes the current
 * playlist to a file. Every step records a PlaylistStatus in a volatile field and in a private
 * SharedPreferences file, so other components can query progress through readStatus and the static
 * is...() helpers. A CANCEL request is caught in onStartCommand on the main thread; through the
 * shared volatile fields it reaches the loader or expander that the worker thread is using. The
 * static currentPlaylist is shared across service instances and is replaced only after a load or
 * expansion succeeds.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608003723_1e5c8e778a_PlaylistManager extends IntentService {
    /**
     * Request actions; onHandleIntent compares the incoming action against these exact strings.
     */
    private static final String ACTION_LOAD = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.broadcast.ERROR";

    /**
     * SharedPreferences file that holds the last status under PREF_STATUS_KEY as the enum
     * constant's name.
     */
    private static final String PREF_FILE = "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Extra keys use a different prefix from the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.eldevan.popsunda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.eldevan.popsunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.eldevan.popsunda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.eldevan.popsunda.PlaylistManager.extra.STATUS";

    /**
     * Resource-id extras for expansion; a missing one reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.eldevan.popsunda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.eldevan.popsunda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.eldevan.popsunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.eldevan.popsunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.eldevan.popsunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Common leading part of every request and broadcast action string above.
     */
    public static String getActionPrefix() {
        return "com.eldevan.popsunda.Audioplayer_1608003723_1e5c8e778a.PlaylistManager.";
    }

    /*
     Global variable to broadcast the status of loading, expanding and saving a playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    /*
     The playlist that is currently active.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each loadPlaylist and savePlaylist, so a cancel always targets the latest read
     * or write.
     */
    private volatile Playlist.FileLoader playlistFile;

    /**
     * Kept from the last expand request so onStartCommand and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1608003723_1e5c8e778a_PlaylistManager() {
        super("Audioplayer_1608003723_1e5c8e778a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write still in progress is marked cancelled, except while status is SAVING, so
        // a save already under way is not cut off here.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
            playlistFile.state = Playlist.FileLoader.FileState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPreparing())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work that is still running in onHandleIntent. The cancel intent is then still passed to
        // super and arrives later at onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.FileLoader.FileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // read; intents without this extra get the one-day default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608003723_1e5c8e778a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 24 * 3600 * 1000 = 86,400,000 ms, one day; the product fits in an int.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty name fails at once; for null, the error broadcast has a status
                // but no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null on every path except the fresh read.
                    final Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from the flag, the loader, or an expander left over from an earlier
                    // expand overrides even a successful load, and currentPlaylist is then left
                    // unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (pl != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers that call getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded.
                final Playlist curPl = currentPlaylist;
                if (curPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = curPl.id;
                Playlist pl = null;
                // Callers must supply all four ids; Resources.getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is true and the name is not empty; a null name
                // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, curPl.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before the slow addTracks/build step, so a cancel
                        // arriving meanwhile can reach it; the metadata is copied from the current
                        // playlist and the tracks come from the four arrays.
                        playlistExpander = new Playlist.PlaylistExpander(curPl.id, curPl.title);
                        String files[] = res.getStringArray(filesResId);
                        String titles[] = res.getStringArray(titlesResId);
                        String descs[] = res.getStringArray(descResId);
                        String types[] = res.getStringArray(typesResId);
                        playlistExpander.description = curPl.description;
                        playlistExpander.author = curPl.author;
                        playlistExpander.category = curPl.category;
                        playlistExpander.language = curPl.language;
                        pl = playlistExpander.addTracks(files, titles, descs, types).build();
                    }
                }
                // A cancelled expander wins over a built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(pl);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, as in the load path.
                    currentPlaylist = pl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(pl, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null one is rejected by
                // savePlaylist.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        playlistFile = new Playlist.FileLoader();
        Playlist pl = null;
        if (playlistFile != null) {
            try {
                // Taken before open(), so time spent opening does not count toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with a max age of 86,400,000 and a file modified 90,000,000 ms ago,
                    // the status becomes STALE and nothing is read. A negative age, meaning a
                    // modification time in the future, is also stale, and a max age of 0 or less
                    // skips the check.
                    long maxAge = now - playlistFile.lastModified;
                    if (maxAgeInMillis > 0 && (maxAge < 0 || maxAge > maxAgeInMillis)) setStatus(PlaylistStatus.STALE);
                    else {
                        pl = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(pl);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Sets SAVING again because the expand path arrives here with status EXPANDED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets a CANCEL in onStartCommand target this write, while onDestroy
        // leaves it alone because the status is SAVING.
        playlistFile = new Playlist.FileLoader(pl);
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field used by broadcasts and the persisted copy in step; callers set the status
     * before calling broadcastError, which reads it.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        persistStatus(PREF_STATUS_KEY, ps);
    }

    /**
     * Returns UNKNOWN when the file or key is absent; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = cw.getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS_KEY))
            ps = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return ps;
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, unlike apply(), so
                // readStatus from another component sees the value once setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist-id extras are added only when non-null; the status extra is always
     * present.
     */
    private void broadcastError(String filename, String pl_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (pl_id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl_id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, so they work from any component with a context,
     * whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}
