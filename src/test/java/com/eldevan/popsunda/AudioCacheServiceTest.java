/*
 * Runs AudioCacheService end to end under Robolectric. host starts services and waits for work to
 * finish. served hands out URLs for named test files and counts the hits on each path. Every cache
 * broadcast is recorded in broadcasts. Each test starts on cache file a.audiocache. The tests
 * cover downloading, refused replies, cancelling, deleting, saving and loading, switching cache
 * files, merging another file, and a cancel that races a save.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private Host host;
	private Served served;
	private AudioCacheService cache;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		served = new Served();
		cache = host.service(AudioCacheService.class);
		// Only the service's own broadcasts are recorded here; the saver's and updater's
		// broadcasts are added by the test that needs them.
		host.record(broadcasts, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_STATUS_CHANGE,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED);
		cache.switchCache("a.audiocache");
		host.settle();
	}

	@After
	public void tearDown() {
		served.close();
	}

	private Intent command(String action, String uri) {
		Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		return intent;
	}

	private boolean received(String action) {
		return broadcasts.stream().anyMatch(intent -> action.equals(intent.getAction()));
	}

	/**
	 * Queues a download and waits until it is no longer pending, whatever the outcome, then lets
	 * the remaining work finish.
	 */
	private String download(String name) {
		String uri = served.url(name);
		assertTrue(cache.enqueueDownload(uri));
		host.until(() -> !cache.isPendingDownload(uri));
		host.settle();
		return uri;
	}

	@Test
	public void downloadIntentFetchesTheFileCachesItSavesTheCacheAndSendsAutoplay() throws Exception {
		String uri = served.url("song.mp3");
		Intent intent = command(AudioCacheService.ACTION_DOWNLOAD, uri);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
				PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
		cache.onStartCommand(intent, 0, 1);
		host.until(() -> cache.getItem(uri).status == CacheItem.Status.DOWNLOADED);
		host.settle();

		// The status broadcasts must come exactly in this order, with no repeats.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts.stream()
				.filter(i -> AudioCacheService.BROADCAST_STATUS_CHANGE.equals(i.getAction()))
				.map(i -> i.getStringExtra(AudioCacheService.EXTRA_STATUS)).collect(Collectors.toList()));
		assertTrue(cache.isCached(uri));
		assertArrayEquals(Served.SONG, Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
		// The cached file is named after the last segment of the URI and placed in the cache
		// directory.
		assertEquals(new File(cache.getCacheDirectory(), "song.mp3").getPath(), cache.getItemPath(uri));
		assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction())));
		assertTrue(host.app.getFileStreamPath("a.audiocache").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());

		// A second request for a cached URI still returns true, but it reports ALREADY_IN_CACHE
		// instead of downloading, so the server sees only one hit.
		assertTrue(cache.enqueueDownload(uri));
		host.settle();
		assertTrue(received(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(1, (int) served.hits.get("/song.mp3"));
	}

	@Test
	public void refusedRepliesReportTheirMessageAndLeaveNoFile() {
		for (String name : new String[] { "page.mp3", "missing.mp3" }) {
			broadcasts.clear();
			String uri = download(name);
			assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).status);
			assertFalse(new File(cache.getItemPath(uri)).exists());
			// The error text arrives in EXTRA_FILE, not in EXTRA_ERROR_MESSAGE.
			String message = broadcasts.stream().filter(i -> AudioCacheService.BROADCAST_ERROR.equals(i.getAction()))
					.findFirst().get().getStringExtra(AudioCacheService.EXTRA_FILE);
			// The expected text for page.mp3 is its content type and for missing.mp3 its status
			// code.
			assertTrue(message, message.contains(name.equals("page.mp3") ? "text/html" : "404"));
		}
	}

	@Test
	public void cancelStopsARunningAndAQueuedDownload() {
		// slow.mp3 keeps the first download running until served.release(), while song.mp3 waits
		// in the queue.
		String slow = served.url("slow.mp3");
		String queued = served.url("song.mp3");
		cache.enqueueDownload(slow);
		cache.enqueueDownload(queued);
		NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
		// A progress value above zero shows that bytes have arrived, so the cancel below hits a
		// download that is running.
		host.until(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(slow).status);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(queued).status);

		cache.cancelDownload(slow);
		cache.cancelDownload(queued);
		host.until(() -> shadowOf(host.app).peekNextStartedService() == null);
		// Releasing the reply lets the running read loop return and notice the cancel.
		served.release();
		host.until(() -> cache.getItem(queued).status == CacheItem.Status.CANCELLED
				&& cache.getItem(slow).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(cache.getItemPath(slow)).exists());
		// No hit on song.mp3 shows that the queued download was stopped before it connected.
		assertNull(served.hits.get("/song.mp3"));
	}

	@Test
	public void deleteRemovesTheFileUnlessTheNetworkIsOff() {
		String uri = download("song.mp3");
		String path = cache.getItemPath(uri);

		// Until init runs, isEnabled is always true.
		NetworkUtils.init(host.app);
		androidx.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(NetworkUtils.KEY_NETWORK_ENABLED, false).commit();
		assertFalse(cache.deleteItem(uri));
		assertTrue(new File(path).exists());

		androidx.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(NetworkUtils.KEY_NETWORK_ENABLED, true).commit();
		cache.onStartCommand(command(AudioCacheService.ACTION_DELETE, uri), 0, 2);
		host.until(() -> received(AudioCacheService.BROADCAST_DELETED));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
		// After deletion the item stays in the map, not cached and with status READY.
		assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
	}

	@Test
	public void savesOnlyWhenAskedOrChangedAndLoadsBack() throws Exception {
		String uri = download("song.mp3");
		Intent onlyIfChanged = command(AudioCacheService.ACTION_SAVE_CACHE, null);
		onlyIfChanged.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
		// Nothing has changed since the save after the download, so no saver is started.
		cache.onStartCommand(onlyIfChanged, 0, 2);
		assertNull(shadowOf(host.app).peekNextStartedService());

		Thread.sleep(5); // changes and saves are told apart by their time in milliseconds
		// A status change marks the cache as changed, so the same request now starts the saver.
		cache.setItemStatus(uri, CacheItem.Status.READY);
		cache.onStartCommand(onlyIfChanged, 0, 3);
		assertEquals(AudioCacheSaver.class.getName(),
				shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
		host.settle();
		assertTrue(received(AudioCacheService.BROADCAST_SAVED));

		broadcasts.clear();
		cache.onStartCommand(command(AudioCacheService.ACTION_SAVE_CACHE, null), 0, 4);
		host.settle();
		assertTrue(received(AudioCacheService.BROADCAST_SAVED));

		cache.onStartCommand(command(AudioCacheService.ACTION_LOAD_CACHE, null), 0, 5);
		host.settle();
		assertTrue(received(AudioCacheService.BROADCAST_LOADED));
		assertTrue(cache.isCached(uri));
	}

	@Test
	public void switchingKeepsEachFilesItems() {
		String first = download("song.mp3");
		// Each cache file keeps its own items. Switching to b hides the download, and b's new item
		// stays out of a.
		cache.switchCache("b.audiocache");
		host.settle();
		assertFalse(cache.containsItem(first));
		cache.setItemStatus("other", CacheItem.Status.ERROR);

		cache.switchCache("a.audiocache");
		host.settle();
		assertTrue(cache.isCached(first));
		assertFalse(cache.containsItem("other"));
		// This is checked without settling, so b's items must be available as soon as the switch
		// returns.
		cache.switchCache("b.audiocache");
		assertTrue(cache.containsItem("other"));
	}

	@Test
	public void requestLoadMergesAnotherFileDeletesItAndNeverLoadsItAgain() throws Exception {
		String mine = download("song.mp3");
		AudioCacheMap other = new AudioCacheMap();
		other.setCached("theirs", true);
		other.save(host.app, "c.audiocache", null);

		cache.requestLoad("c.audiocache");
		host.settle();
		assertTrue(cache.isCached("theirs"));
		assertTrue(cache.isCached(mine));
		// The merged file is deleted in the background.
		host.until(() -> !host.app.getFileStreamPath("c.audiocache").exists());

		cache.requestLoad("c.audiocache");
		// A second request for the same name starts no service, because that file was already
		// merged.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		String slow = served.url("slow.mp3");
		cache.enqueueDownload(slow);
		host.until(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);
		// Switching away during the download saves a.audiocache, and the test waits for that file
		// before letting the download finish.
		cache.switchCache("b.audiocache");
		host.until(() -> host.app.getFileStreamPath("a.audiocache").exists());
		served.release();
		host.until(() -> !cache.isPendingDownload(slow));
		host.settle();

		// The finished download is recorded in a.audiocache, the file that queued it, and not in
		// the current cache b.
		assertFalse(cache.containsItem(slow));
		AudioCacheMap saved = new AudioCacheMap();
		saved.load(host.app, "a.audiocache", null);
		assertTrue(saved.isCached(slow));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(slow));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCancelledSaveIsReportedAlsoWhenTheServiceIsDestroyedMeanwhile() throws Exception {
		// A cancel sent to an AudioCacheSaver that is running no save must be answered with its
		// ERROR broadcast.
		String saver = "com.eldevan.popsunda.AudioCacheSaver.";
		host.record(broadcasts, saver + "broadcast.ERROR", saver + "broadcast.CANCELLED",
				"com.eldevan.popsunda.AudioCacheUpdater.broadcast.CANCELLED");
		host.app.startService(new Intent(saver + "action.CANCEL", null, host.app, AudioCacheSaver.class));
		host.until(() -> received(saver + "broadcast.ERROR"));
		host.settle();

		AudioCacheService.registerCache("d.audiocache", new AudioCacheMap());
		// The same race runs against a plain save and against the updater's SET_DOWNLOADED, which
		// also writes the cache file.
		Intent[] saves = { new Intent(host.app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "d.audiocache"),
				new Intent("com.eldevan.popsunda.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
						.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "d.audiocache")
						.putExtra(AudioCacheService.EXTRA_KEY, "key").putExtra(AudioCacheService.EXTRA_PATH, "path") };
		for (Intent save : saves) {
			// The save blocks on opening its temporary file, a pipe, until the test reads it
			File temp = new File(host.app.getFilesDir(), "d.audiocache.tmp");
			// mkfifo must exit with 0, so the test needs a system that provides it.
			assertEquals(0, new ProcessBuilder("mkfifo", temp.getPath()).start().waitFor());
			IntentService service = (IntentService) host.service(Class.forName(save.getComponent().getClassName())
					.asSubclass(Service.class));
			// The worker thread is reached through the service's looper so the test can inspect
			// its stack.
			Thread worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
			broadcasts.clear();
			host.app.startService(save);
			// Waits until the worker is inside PrivateFiles.write, blocked on the pipe.
			host.until(() -> Arrays.stream(worker.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("PrivateFiles")
					&& f.getMethodName().equals("write")));
			host.app.startService(new Intent(save).setAction(save.getComponent().getClassName() + ".action.CANCEL"));
			host.until(() -> shadowOf(host.app).peekNextStartedService() == null);
			// Destroying the service while the write is still blocked checks that the cancel is
			// reported anyway.
			service.onDestroy();
			try (FileInputStream in = new FileInputStream(temp)) {
				while (in.read() >= 0) {
					// the save's text goes nowhere
				}
			}
			host.until(() -> received(save.getComponent().getClassName() + ".broadcast.CANCELLED"));
			// The cancel keeps the temporary file from replacing d.audiocache, so that file never
			// appears.
			assertFalse(host.app.getFileStreamPath("d.audiocache").exists());
		}
	}
}
