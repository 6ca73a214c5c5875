/*
 * Tests the settings screen with Robolectric. The checkbox helper lays out a SettingsActivity's
 * preference list and returns its first row to both tests. One test checks that row's title text
 * and that it may wrap. The other clicks the row while a player is running and asserts that
 * downloads and caching are refused. It then destroys that player, starts a second Host, and
 * expects NetworkUtils.isEnabled() to stay false until a second click makes it true.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static View checkbox(SettingsActivity settings) {
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		RecyclerView list = fragment.getListView();
		// Measuring and laying out at a fixed 1080x1920 size gives the RecyclerView its child
		// views, so getChildAt(0) has a row to return.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		// Relies on the network checkbox being the first preference row.
		return list.getChildAt(0);
	}

	@Test
	public void theCheckboxTitleWraps() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView title = checkbox(settings).findViewById(android.R.id.title);
		assertEquals(settings.getString(R.string.pref_network_title), title.getText().toString());
		assertFalse(title.isSingleLine());
	}

	@Test
	public void untickingTurnsDownloadsAndDeletesOffUntilTickedAgainAcrossStarts() {
		Host host = new Host();
		ActivityController<Audioplayer> player = host.start();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		checkbox(settings).performClick();
		host.settle();
		AudioCacheService cache = host.service(AudioCacheService.class);
		assertFalse(NetworkUtils.isEnabled());
		assertFalse(cache.download("http://127.0.0.1:1/song.mp3", false, false, null));
		// The refused download must also leave no service start request queued.
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertFalse(cache.containsItem("http://127.0.0.1:1/song.mp3"));
		player.pause().stop().destroy();

		// The off value must outlast destroying the first player to be seen under this second
		// Host.
		Host again = new Host();
		again.start();
		assertFalse(NetworkUtils.isEnabled());
		checkbox(Robolectric.buildActivity(SettingsActivity.class).setup().get()).performClick();
		assertTrue(NetworkUtils.isEnabled());
		assertTrue(again.service(AudioCacheService.class).enqueueDownload("http://127.0.0.1:1/song.mp3"));
	}
}
