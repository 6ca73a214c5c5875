/*
 * Tests the playlist IntentService through Host. Each request starts the service with an intent,
 * settles the host and reads the first local broadcast caught by the receiver registered in setUp.
 * Cases cover expanding resource arrays into a playlist and saving it, loading it back, and failed
 * loads: missing, stale, unreadable and unnamed files. They also cover expand and save without a
 * current playlist, cancelling while the worker thread is blocked, and the status queries over
 * stored preferences. AudioplayerPlaylistManager and AudioService share the current playlist
 * statically, which the tests check by identity.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private Host host;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		host = new Host();
		// Registers for all five result actions, so failures are recorded as well as successes.
		host.record(broadcasts, AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED,
				AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, AudioplayerPlaylistManager.BROADCAST_ERROR);
	}

	private Intent run(Intent intent) {
		// Cleared first, so index 0 is this request's first broadcast; get(0) throws if the
		// request sent none.
		broadcasts.clear();
		host.app.startService(intent);
		host.settle();
		return broadcasts.get(0);
	}

	private Intent action(String action) {
		// Every request names the same file, "list", in app storage.
		return new Intent(action, null, host.app, AudioplayerPlaylistManager.class)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "list");
	}

	private Intent expand() {
		// Expanding reads four parallel resource arrays and asks for a save once the tracks are
		// built.
		return action(AudioplayerPlaylistManager.ACTION_EXPAND)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private static String status(Intent broadcast) {
		// Keeps the action after its last dot, plus the status extra; a load of a missing file
		// gives "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without the extra gives "null".
		return broadcast.getAction().replaceAll(".*\\.", "") + " "
				+ broadcast.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_STATUS);
	}

	@Test
	public void expandBuildsTheTracksSavesThemAndALoadBringsThemBack() {
		// Expanding fills the current playlist, whose id "pl" comes back in the broadcast.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("pl", "Title"));
		Intent expanded = run(expand());
		assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
		assertEquals("pl", expanded.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ITEM_ID));
		Playlist playlist = AudioService.getPlaylist();
		assertSame(playlist, AudioplayerPlaylistManager.getCurrentPlaylist());
		assertEquals(3, playlist.tracks.size());
		AudioItem second = playlist.tracks.get(1);
		// The second track is built from the second entry of each resource array.
		assertEquals("http://localhost:8000/track2.mp3 Track Two The second track audio/mpeg",
				second.path + " " + second.title + " " + second.description + " " + second.trackType);
		// Because of the save-after-expanding extra, the saved broadcast follows as the second
		// one.
		assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(host.app));

		// Clears AudioService's playlist, so the load has to read the file back.
		AudioService.playlistLoaded(null);
		Intent loaded = run(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
		assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
		assertEquals("Title", AudioService.getPlaylist().title);
		assertEquals("Track Two", AudioService.getPlaylist().tracks.get(1).title);
		assertSame(AudioService.getPlaylist(), AudioplayerPlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(run(action(AudioplayerPlaylistManager.ACTION_LOAD))));

		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("pl", "Title"));
		run(action(AudioplayerPlaylistManager.ACTION_SAVE));
		// Backdated by 7200000 ms (2 h) against a maximum age of 3600000 ms (1 h), so the load
		// reports STALE.
		host.app.getFileStreamPath("list").setLastModified(System.currentTimeMillis() - 7200000);
		Intent stale = action(AudioplayerPlaylistManager.ACTION_LOAD)
				.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 3600000L);
		assertEquals("PLAYLIST_NOT_LOADED STALE", status(run(stale)));

		// Overwriting the saved file with bytes that are not a playlist makes the next load report
		// ERROR_LOADING.
		try (FileOutputStream out = host.app.openFileOutput("list", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(run(action(AudioplayerPlaylistManager.ACTION_LOAD))));

		// An empty file name ends in an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
		Intent unnamed = action(AudioplayerPlaylistManager.ACTION_LOAD).putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "");
		assertEquals("ERROR ERROR_LOADING", status(run(unnamed)));
	}

	@Test
	public void withoutACurrentPlaylistExpandAndSaveFail() {
		assertEquals("ERROR ERROR_EXPANDING", status(run(expand())));
		assertEquals("ERROR ERROR_SAVING", status(run(action(AudioplayerPlaylistManager.ACTION_SAVE))));
		// A failed save leaves no file behind.
		assertFalse(host.app.getFileStreamPath("list").exists());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("pl", "Title"));
		// A save broadcast carries no status extra, so the text ends in "null".
		assertEquals("PLAYLIST_SAVED null", status(run(action(AudioplayerPlaylistManager.ACTION_SAVE))));
		assertTrue(host.app.getFileStreamPath("list").exists());
	}

	@Test
	public void cancelWhileBusyEndsALoadAndAnExpansion() {
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("pl", "Title"));
		List<String> results = new ArrayList<>();
		// The same blocking steps are run for a load and then for an expansion.
		for (Intent work : new Intent[] { action(AudioplayerPlaylistManager.ACTION_LOAD), expand() }) {
			AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
			CountDownLatch gate = new CountDownLatch(1);
			// A task posted to the service's worker looper waits on the gate, so the next intents
			// queue behind it.
			Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
			new Handler(worker).post(() -> {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			});
			broadcasts.clear();
			host.app.startService(work);
			// Both intents are started while the worker is blocked, so the cancel is delivered
			// before the work runs.
			host.app.startService(action(AudioplayerPlaylistManager.ACTION_CANCEL));
			// Every started intent has been handed to the service before the gate opens.
			host.until(() -> shadowOf(host.app).peekNextStartedService() == null);
			gate.countDown();
			host.settle();
			// Records the broadcast count, the first broadcast's status and the stored status.
			results.add(broadcasts.size() + " " + status(broadcasts.get(0)) + " " + AudioplayerPlaylistManager.readStatus(host.app));
		}
		// Each run sends exactly one ERROR broadcast, carrying the cancelled status of its own
		// kind.
		assertEquals(List.of("1 ERROR CANCELLED_LOADING CANCELLED_LOADING", "1 ERROR CANCELLED_EXPANDING CANCELLED_EXPANDING"),
				results);
		// Neither the cancelled load nor the cancelled expansion leaves a playlist in
		// AudioService.
		assertNull(AudioService.getPlaylist());
	}

	@Test
	public void statusQueriesReportTheStoredStatus() {
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// Writes each status directly into the manager's preferences under the key "STATUS".
			host.app.getSharedPreferences("com.eldevan.popsunda.Audioplayer_1605577506_cf52237dd2.PlaylistManager", 0)
					.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, AudioplayerPlaylistManager.readStatus(host.app));
			// Each query must be true only for the listed statuses; EXPANDING counts for all
			// three.
			assertEquals(status == PlaylistStatus.EXPANDING, AudioplayerPlaylistManager.isExpanding(host.app));
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
					AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
			assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
					AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
		}
	}
}
