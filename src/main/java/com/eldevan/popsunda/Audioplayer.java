/*
 * Shows the playlist's tracks in a grid and plays one track at a time. onCreate registers for
 * playlist and cache broadcasts, starts and binds AudioCacheService, and asks
 * AudioplayerPlaylistManager to load the saved playlist; when none loads, the receiver has it
 * built from the resource arrays. Tapping a track reads its tags on a worker thread, posts the
 * result to the main thread and shows the track dialog. That dialog's buttons drive playback
 * through AudioFetcher and downloads through the cache binder. The static helpers and nested
 * callbacks share selectedItem, preparingItem, mediaPlayer, trackView and the info strings on the
 * main thread.
 */
package com.eldevan.popsunda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The player: the playlist's tracks in a grid; tapping one shows its tags (dialog 3 while they are
 * read), then dialog 2 with Play/Pause, its progress and the audio cache button.
 */
public class Audioplayer extends Activity
{
	private static final int COLUMNS = 4;
	/**
	 * The standalone AudioplayerActivity classes use the literals 2 and 3 for these ids, so they
	 * must keep these values.
	 */
	private static final int DIALOG_TRACK = 2;
	private static final int DIALOG_LOADING = 3;
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * Holds the last message kept by TrackLoadCallback.onStatus; handleLoadResult shows it when no
	 * player arrives.
	 */
	String loadStatusMessage = "";
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoComment = "";
	String infoPath = "";
	boolean infoLoaded;

	/**
	 * Bound to the main looper so the tag reader's worker thread can hand results back to the UI
	 * thread, and so progress updates run there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			updateProgressDisplay(Audioplayer.this);
		}
	};
	private final ServiceConnection connection = new CacheConnection();
	private final BroadcastReceiver receiver = new Receiver();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Null until the service connects and again after it disconnects; each user checks for null
	 * first.
	 */
	private AudioCacheApi audioCache;
	private String playlistFile;
	private String cacheFile;
	/**
	 * selectedItem is the track in the dialog. preparingItem is non-null only while an
	 * AudioFetcher fetch is pending, and mediaPlayer is the prepared player.
	 */
	private AudioItem selectedItem;
	private AudioItem preparingItem;
	private MediaPlayer mediaPlayer;
	/**
	 * Set when the track dialog is first built; until then the static helpers skip the view.
	 */
	private View trackView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
		setContentView(R.layout.audioplayer);
		RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		trackList.setAdapter(adapter);

		// The id names both files: an id of x gives x.playlist and x.audiocache.
		String playlistId = getString(R.string.playlist_id);
		playlistFile = playlistId + ".playlist";
		cacheFile = playlistId + ".audiocache";

		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addAction(AudioCacheService.BROADCAST_DELETED);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the playlist manager starts below, so its LOADED or
		// NOT_LOADED broadcast cannot arrive with no one listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
		startService(AudioplayerPlaylistManager.createLoadIntent(this, playlistFile));
	}

	@Override
	protected void onDestroy()
	{
		// Releases the player and stops the progress loop before the receiver and the binding go
		// away.
		resetPlaybackState(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.audioplayer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_LOADING)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == DIALOG_TRACK)
		{
			// Built once: only DIALOG_LOADING is ever removed, so this dialog and trackView are
			// reused for every later track.
			trackView = getLayoutInflater().inflate(R.layout.track_dialog, null);
			trackView.findViewById(R.id.play).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					togglePlayback();
				}
			});
			trackView.findViewById(R.id.cache).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					changeCache();
				}
			});
			// Close has no listener; it only dismisses, and playback keeps going.
			return new AlertDialog.Builder(this)
					.setView(trackView)
					.setPositiveButton(R.string.close, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK)
		{
			// Runs on every showDialog, so the reused dialog shows the newly selected track's
			// fields and buttons.
			refreshTrackView(this);
			updateProgressDisplay(this);
		}
	}

	private void showPlaylist()
	{
		Playlist playlist = AudioService.getPlaylist();
		// A null playlist leaves the grid as it was.
		if (playlist != null)
		{
			setTitle(playlist.title);
			adapter.setTracks(playlist.tracks);
		}
	}

	/** Seeds the playlist from the strings and expands it with the shipped arrays. */
	private void expandPlaylist()
	{
		// The manager is handed a fresh playlist with this id and title before the expand request
		// is sent.
		AudioplayerPlaylistManager.setCurrentPlaylist(
				new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
		Intent intent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this,
				AudioplayerPlaylistManager.class);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, playlistFile);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private boolean isDownloaded(AudioItem item)
	{
		// False while unbound, so every track then counts as not downloaded and plays from its
		// path.
		return audioCache != null && audioCache.getItem(item.path).cached;
	}

	/** Where the item plays from: its downloaded file, or else its URL. */
	private String sourceOf(AudioItem item)
	{
		// A downloaded track plays from the file the cache reports; any other track plays from
		// item.path.
		return isDownloaded(item) ? audioCache.getItemPath(item.path) : item.path;
	}

	private void showTrack(AudioItem item)
	{
		selectedItem = item;
		infoLoaded = false;
		// The loading dialog stays up until a tag callback or the error runnable removes it.
		showDialog(DIALOG_LOADING);
		// With no network and no local file the tags can't be read, so the fallback fills in the
		// title and path at once, on the main thread.
		if (!isDownloaded(item) && !NetworkUtils.isEnabled())
		{
			new ApplyTrackInfoRunnable(this, item).run();
			return;
		}
		final String source = sourceOf(item);
		// TrackInfo.read runs off the main thread because the source may be a URL. Each outcome is
		// posted to handler, so dialogs and fields change only on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					TrackInfo info = TrackInfo.read(source);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							new TrackInfoCallback(Audioplayer.this, item).onTrackInfo(info);
						}
					});
				}
				catch (IOException | RuntimeException e)
				{
					// RuntimeException is caught too, so any failure of the read still removes the
					// loading dialog.
					handler.post(new TrackInfoErrorRunnable(Audioplayer.this));
				}
			}
		}).start();
	}

	private void togglePlayback()
	{
		// While a player exists, the button only pauses or resumes it.
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
			{
				mediaPlayer.pause();
			}
			else
			{
				mediaPlayer.start();
			}
		}
		else if (preparingItem == null && selectedItem != null)
		{
			// Set before the fetch: it disables the button, and it lets handleLoadResult tell the
			// current result from a stale one.
			preparingItem = selectedItem;
			AudioFetcher.fetch(this, sourceOf(selectedItem), new TrackLoadCallback(this, selectedItem));
		}
		// Refreshed at once, so the button reads loading while preparation runs.
		refreshTrackView(this);
		updateProgressDisplay(this);
	}

	/** Download, Cancel while queued or downloading, Delete once downloaded. */
	private void changeCache()
	{
		if (audioCache == null || selectedItem == null)
		{
			return;
		}
		String uri = selectedItem.path;
		CacheItem item = audioCache.getItem(uri);
		boolean accepted = true;
		// A queued or running download is cancelled, even when an older copy is cached; otherwise
		// a cached item is deleted, and an uncached one is queued. A cancel always counts as
		// accepted.
		if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING)
		{
			audioCache.cancelDownload(uri);
		}
		else if (item.cached)
		{
			accepted = audioCache.deleteItem(uri);
		}
		else
		{
			accepted = audioCache.enqueueDownload(uri);
		}
		if (!accepted)
		{
			// Any refused delete or download is reported with the network-disabled message.
			Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_LONG).show();
		}
		refreshTrackView(this);
	}

	/** Plays the prepared player of the track being prepared, or tells why there is none. */
	static void handleLoadResult(Audioplayer player, AudioItem item, LoadResult result)
	{
		// If this item is no longer being prepared, because another track was opened or playback
		// was reset, its player is released at once.
		if (item != player.preparingItem)
		{
			if (result.player != null)
			{
				result.player.release();
			}
			return;
		}
		// Cleared first, so the play button is enabled again whether or not preparation worked.
		player.preparingItem = null;
		if (result.player == null)
		{
			// AudioFetcher calls onStatus before onLoaded on failure, so this holds that failure's
			// message.
			Toast.makeText(player, player.loadStatusMessage, Toast.LENGTH_LONG).show();
		}
		else
		{
			player.mediaPlayer = result.player;
			result.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					refreshTrackView(player);
					updateProgressDisplay(player);
				}
			});
			// Errors after the preparation: the player takes them from the fetcher
			result.player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					resetPlaybackState(player);
					refreshTrackView(player);
					updateProgressDisplay(player);
					return true;
				}
			});
			// Started directly, so the track plays as soon as it is prepared, with no second tap.
			result.player.start();
		}
		refreshTrackView(player);
		updateProgressDisplay(player);
	}

	static void resetPlaybackState(Audioplayer player)
	{
		// Removing the callback ends the progress loop; clearing preparingItem makes any pending
		// fetch's result stale.
		player.handler.removeCallbacks(player.progressUpdater);
		if (player.mediaPlayer != null)
		{
			player.mediaPlayer.release();
			player.mediaPlayer = null;
		}
		player.preparingItem = null;
	}

	static void refreshTrackView(Audioplayer player)
	{
		View view = player.trackView;
		if (view == null)
		{
			return;
		}
		((TextView) view.findViewById(R.id.info_title)).setText(player.infoTitle);
		((TextView) view.findViewById(R.id.info_artist)).setText(player.infoArtist);
		((TextView) view.findViewById(R.id.info_album)).setText(player.infoAlbum);
		((TextView) view.findViewById(R.id.info_genre)).setText(player.infoGenre);
		((TextView) view.findViewById(R.id.info_comment)).setText(player.infoComment);
		((TextView) view.findViewById(R.id.info_path)).setText(player.infoPath);

		Button play = view.findViewById(R.id.play);
		// While preparing, the button is disabled and reads loading; otherwise it reads pause or
		// play, after the player's state.
		play.setEnabled(player.preparingItem == null);
		play.setText(player.preparingItem != null ? R.string.loading
				: player.mediaPlayer != null && player.mediaPlayer.isPlaying() ? R.string.pause : R.string.play);

		Button cache = view.findViewById(R.id.cache);
		CacheItem item = player.audioCache != null && player.selectedItem != null
				? player.audioCache.getItem(player.selectedItem.path) : CacheItem.empty();
		// While unbound the button is disabled and takes its label from an empty item.
		cache.setEnabled(player.audioCache != null);
		cache.setText(item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING
				? R.string.cancel : item.cached ? R.string.delete : R.string.download);
	}

	/** Shows position / duration, and again every half second while the track plays. */
	static void updateProgressDisplay(Audioplayer player)
	{
		MediaPlayer mediaPlayer = player.mediaPlayer;
		// With no player both values are 0, which shows 0:00 / 0:00.
		int position = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
		int duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
		if (player.trackView != null)
		{
			((TextView) player.trackView.findViewById(R.id.progress_text))
					.setText(formatTime(position) + " / " + formatTime(duration));
			ProgressBar progress = player.trackView.findViewById(R.id.progress);
			// Clamped because getDuration can report a negative value when no duration is known.
			progress.setMax(Math.max(duration, 0));
			progress.setProgress(position);
		}
		// The pending update is always removed first, so repeated calls leave at most one queued,
		// and a paused or finished player stops the loop.
		player.handler.removeCallbacks(player.progressUpdater);
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			player.handler.postDelayed(player.progressUpdater, PROGRESS_INTERVAL_MILLIS);
		}
	}

	private static String formatTime(int millis)
	{
		// Example: 125000 ms gives 125 s, shown as 2:05; negative values show 0:00.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	private final class CacheConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cast relies on the service's binder being a ServiceBinder whose service
			// implements AudioCacheApi.
			audioCache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
			// Points the service at this playlist's cache file before anything else is asked of
			// it.
			audioCache.switchCache(cacheFile);
			// Refreshes the dialog, so the cache button, disabled while unbound, becomes usable.
			refreshTrackView(Audioplayer.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCache = null;
		}
	}

	private final class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
					|| AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				showPlaylist();
			}
			else if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				// No saved playlist was loaded, so one is built from the resource arrays.
				expandPlaylist();
			}
			else
			{
				// The other actions are the cache service's status, deleted and error broadcasts.
				// Each refreshes the dialog, and only an error with a message shows a toast; when
				// the error message is missing, the file extra is used.
				String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
				if (message == null)
				{
					message = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
				}
				if (AudioCacheService.BROADCAST_ERROR.equals(action) && message != null && message.length() > 0)
				{
					Toast.makeText(Audioplayer.this, message, Toast.LENGTH_LONG).show();
				}
				refreshTrackView(Audioplayer.this);
			}
		}
	}

	private static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.track_title);
			description = view.findViewById(R.id.track_description);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		void setTracks(List<AudioItem> newTracks)
		{
			tracks.clear();
			// The tracks are copied, so later changes to the playlist's list don't show until
			// setTracks runs again.
			tracks.addAll(newTracks);
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			holder.itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The click uses the item from this bind; a recycled holder gets a new
					// listener on its next bind.
					showTrack(item);
				}
			});
		}
	}

	/**
	 * Forwards a load result to the player. Of the status reports, only code -3 and
	 * AudioFetcher.STATUS_ERROR keep their message.
	 */
	static final class TrackLoadCallback implements AudioFetcher.LoadCallback
	{
		final Audioplayer player;
		final AudioItem item;

		TrackLoadCallback(Audioplayer player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult result)
		{
			Audioplayer.handleLoadResult(this.player, this.item, result);
		}

		@Override
		public final void onStatus(String message, int status)
		{
			switch (status)
			{
				// The last -3 or STATUS_ERROR message overwrites any earlier one, and the other codes
				// leave it as it was.
				case -3:
				case AudioFetcher.STATUS_ERROR:
					player.loadStatusMessage = message;
					break;
				// These codes, like any other, leave the message unchanged.
				case -2:
				case 0:
				case 1:
				default:
					break;
			}
		}
	}

	/**
	 * Fills the player's track info from the looked-up tags, or with empty strings when the lookup
	 * gives null, then shows the track dialog in place of the loading dialog.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final Audioplayer player;
		final AudioItem item;

		TrackInfoCallback(Audioplayer player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Removing the dialog rather than dismissing it means the next
			// showDialog(DIALOG_LOADING) builds a new one.
			this.player.removeDialog(DIALOG_LOADING);
			// Releases the previous track's player, so the dialog opens on play.
			Audioplayer.resetPlaybackState(this.player);
			// The title is the item's playlist title, not a tag; only artist, album and genre come
			// from the tags.
			this.player.infoTitle = this.item.title;
			if (info != null)
			{
				this.player.infoArtist = info.artist;
				this.player.infoAlbum = info.album;
				this.player.infoGenre = info.genre;
			}
			else
			{
				this.player.infoArtist = "";
				this.player.infoAlbum = "";
				this.player.infoGenre = "";
			}
			this.player.infoComment = "";
			this.player.infoPath = this.item.path;
			Audioplayer.refreshTrackView(this.player);
			this.player.infoLoaded = true;
			Audioplayer.updateProgressDisplay(this.player);
			this.player.showDialog(DIALOG_TRACK);
		}
	}

	/**
	 * Fallback when no tags are available: the title and path come from the item, the other fields are
	 * blank, and the track dialog is still shown.
	 */
	static final class ApplyTrackInfoRunnable implements Runnable
	{
		final Audioplayer player;
		final AudioItem item;

		ApplyTrackInfoRunnable(Audioplayer player, AudioItem item)
		{
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run()
		{
			this.player.removeDialog(DIALOG_LOADING);
			Audioplayer.resetPlaybackState(this.player);
			// Runs after the reset, so the progress shows 0:00 / 0:00 for the new track.
			Audioplayer.updateProgressDisplay(this.player);
			this.player.infoTitle = this.item.title;
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
			this.player.infoComment = "";
			this.player.infoPath = this.item.path;
			Audioplayer.refreshTrackView(this.player);
			this.player.infoLoaded = true;
			this.player.showDialog(DIALOG_TRACK);
		}
	}

	/**
	 * Closes the loading dialog and reports the failure with a long toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Audioplayer player;

		TrackInfoErrorRunnable(Audioplayer player)
		{
			this.player = player;
		}

		@Override
		public final void run()
		{
			this.player.removeDialog(DIALOG_LOADING);
			Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
