/*
 * Drives the player activity under Robolectric on a fixed portrait screen. Each test writes a
 * playlist file, starts the activity through Host and waits until the grid shows one row per
 * track. Tapping a row opens a progress dialog (id 3) while track info is fetched, then the info
 * dialog (id 2) whose Play and cache buttons the tests press. Playback runs on ShadowMediaPlayer
 * with a duration or an exception registered per data source. Downloads come from the local server
 * in Served.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayerTest {
	private Host host;
	private Served served;
	private Audioplayer player;
	/**
	 * Filled by the create listener in creation order, so the last element is the MediaPlayer made
	 * by the latest Play.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Host resets the static playlist, cache and broadcast manager state, so each test starts
		// like a new process.
		host = new Host();
		served = new Served();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
	}

	@After
	public void tearDown() {
		// close also opens the slow-download gate, so a held request can finish before the server
		// stops.
		served.close();
	}

	/** Starts the player on a saved playlist of the given tracks, titled T0, T1, ... */
	private void start(String... urls) throws IOException {
		Playlist playlist = new Playlist("popsunda", "Test");
		for (int i = 0; i < urls.length; i++) {
			playlist.tracks.add(new AudioItem(urls[i], "T" + i, "D" + i, "audio/mpeg"));
		}
		// The file is written before the activity starts, so it has a saved playlist to read at
		// start.
		new Playlist.FileLoader(playlist).write(host.app, "popsunda.playlist");
		player = host.start().get();
		// Rows appear only after the playlist loads and the grid lays out, so the host is worked
		// until the count matches.
		host.until(() -> Screen.titles(player).size() == urls.length);
	}

	/** Taps the track and waits until dialog 3 is gone (Robolectric removes it without dismissing it). */
	private Dialog tap(int track) {
		RecyclerView tracks = player.findViewById(R.id.track_list);
		tracks.getChildAt(track).performClick();
		// Dialog 3 is the progress dialog; once it is gone, the latest dialog is the info dialog,
		// or the progress dialog itself when fetching failed.
		host.until(() -> shadowOf(player).getDialogById(3) == null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String info(Dialog dialog) {
		// Fields are joined with "|", so a track with no tags reads e.g. "T1|||".
		return text(dialog, R.id.info_title) + "|" + text(dialog, R.id.info_artist) + "|" + text(dialog, R.id.info_album)
				+ "|" + text(dialog, R.id.info_genre);
	}

	@Test
	public void inPortraitTheGridUsesTheColumnsNearestTheLandscapeWidth() throws Exception {
		start(served.url("song.mp3"));
		RecyclerView tracks = player.findViewById(R.id.track_list);
		assertEquals(2, ((GridLayoutManager) tracks.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tappingATrackShowsItsTagsBlanksOrTheFailure() throws Exception {
		String tagged = "http://tracks/tagged.mp3";
		String failing = "http://tracks/failing.mp3";
		// The tags are registered under the plain URL string.
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		// The failure is keyed by data source, so the retriever throws for the failing track only.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(failing), new IllegalArgumentException());
		start(tagged, "http://tracks/plain.mp3", failing);

		RecyclerView tracks = player.findViewById(R.id.track_list);
		tracks.getChildAt(0).performClick();
		// Right after the click, before any host work, the latest dialog is the progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> shadowOf(player).getDialogById(3) == null);
		assertEquals("T0|Artist|Album|Genre", info(shadowOf(player).getDialogById(2)));

		// No metadata is registered for the plain track, so only its playlist title is filled.
		assertEquals("T1|||", info(tap(1)));

		Dialog failed = tap(2);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// On failure a toast is shown and no info dialog replaces the progress dialog as the
		// latest one.
		assertTrue(failed instanceof ProgressDialog);

		// With the network preference off, tapping the tagged track still opens a showing dialog,
		// but only the title is filled.
		PreferenceManager.getDefaultSharedPreferences(player).edit()
				.putBoolean(NetworkUtils.KEY_NETWORK_ENABLED, false).commit();
		Dialog offline = tap(0);
		assertTrue(offline.isShowing());
		assertEquals("T0|||", info(offline));
	}

	@Test
	public void playPausesShowsProgressAndStopsForAnotherTrack() throws Exception {
		String first = "http://tracks/first.mp3";
		String broken = "http://tracks/broken.mp3";
		// The first track lasts 10000 ms with no preparation delay; setting the broken one as a
		// source throws IOException.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("broken"));
		start(first, broken);

		Dialog dialog = tap(0);
		dialog.findViewById(R.id.play).performClick();
		// Preparing and starting go through the host's services and looper, so the host is settled
		// before playback is checked.
		host.settle();
		MediaPlayer playing = players.get(players.size() - 1);
		assertTrue(playing.isPlaying());
		assertEquals("Pause", text(dialog, R.id.play));
		// 1500 ms into a 10000 ms track shows whole seconds, so the text reads "0:01 / 0:10".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("0:01 / 0:10", text(dialog, R.id.progress_text));

		// A second click on the same button pauses, and the label goes back to Play.
		dialog.findViewById(R.id.play).performClick();
		assertFalse(playing.isPlaying());
		assertEquals("Play", text(dialog, R.id.play));

		// Playback resumes; opening another track then leaves the first MediaPlayer in the END
		// state.
		dialog.findViewById(R.id.play).performClick();
		tap(1);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		dialog.findViewById(R.id.play).performClick();
		host.settle();
		// The broken track's IOException ends in the unable_to_play toast, which names its URL.
		assertEquals(player.getString(R.string.unable_to_play, broken), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlaybackErrorLeavesNoReleasedPlayerAndAnotherTrackPlays() throws Exception {
		String first = "http://tracks/first.mp3";
		String second = "http://tracks/second.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(10000, 0));
		start(first, second);

		Dialog dialog = tap(0);
		dialog.findViewById(R.id.play).performClick();
		host.settle();
		// Simulates a playback error on the newest MediaPlayer.
		shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// After the error the button is back to Play.
		assertEquals("Play", text(dialog, R.id.play));

		tap(1);
		dialog.findViewById(R.id.play).performClick();
		host.settle();
		// A later Play on another track creates a new MediaPlayer that plays.
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void theCacheButtonDownloadsCancelsAndDeletesTheTrack() throws Exception {
		String song = served.url("song.mp3");
		// slow.mp3 stalls after its first part, so this download is still running when it is
		// cancelled.
		String slow = served.url("slow.mp3");
		start(song, slow);

		Dialog dialog = tap(1);
		dialog.findViewById(R.id.cache).performClick();
		// While a download runs the cache button offers Cancel.
		assertEquals("Cancel", text(dialog, R.id.cache));
		dialog.findViewById(R.id.cache).performClick();
		// Waits until the cancel intent has been handed to its service before letting the held
		// response finish.
		host.until(() -> shadowOf(host.app).peekNextStartedService() == null);
		served.release();
		host.until(() -> text(dialog, R.id.cache).equals("Download"));

		tap(0);
		dialog.findViewById(R.id.cache).performClick();
		// A finished download turns the button into Delete, and the file sits at the path the
		// cache service reports for the URL.
		host.until(() -> text(dialog, R.id.cache).equals("Delete"));
		File file = new File(host.service(AudioCacheService.class).getItemPath(song));
		assertTrue(file.exists());

		// Media info is registered under the cached file's local path so that playing the
		// downloaded track can be prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		dialog.findViewById(R.id.play).performClick();
		host.settle();
		assertTrue(players.get(players.size() - 1).isPlaying());

		dialog.findViewById(R.id.cache).performClick();
		host.until(() -> text(dialog, R.id.cache).equals("Download"));
		// Delete removes the file and the button returns to Download.
		assertFalse(file.exists());
	}

	@Test
	public void theMenuOpensTheSettings() throws Exception {
		start(served.url("song.mp3"));
		shadowOf(player).clickMenuItem(R.id.settings);
		// The settings menu item starts SettingsActivity.
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}
}
