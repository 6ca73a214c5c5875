/*
 * Checks that a first launch shows the three tracks from the app's resource arrays and writes the
 * playlist file. It also checks that a second launch, after the in-memory playlist is cleared,
 * reads that file back and reports it FRESH.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
	@Test
	public void firstStartShowsTheShippedTracksAndSavesThemForTheNextStart() {
		Host host = new Host();
		ActivityController<Audioplayer> first = host.start();
		// Loading goes through started services, so the host is worked until three rows exist.
		host.until(() -> Screen.titles(first.get()).size() == 3);
		assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)),
				Screen.titles(first.get()));
		assertTrue(host.app.getFileStreamPath("popsunda.playlist").exists());
		first.pause().stop().destroy();

		// Clearing AudioService's playlist makes the second start behave like a new process.
		AudioService.playlistLoaded(null);
		Audioplayer second = host.start().get();
		host.until(() -> Screen.titles(second).size() == 3);
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(second));
	}
}
