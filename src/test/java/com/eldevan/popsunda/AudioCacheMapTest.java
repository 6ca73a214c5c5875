/*
 * Tests two rules of AudioCacheMap: a bounded map drops its least recently used item and deletes
 * that item's file, and merge combines two maps.
 */
package com.eldevan.popsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Test
	public void pastItsSizeTheLeastRecentlyUsedItemGoesWithItsFile() throws Exception {
		Host host = new Host();
		List<String> reported = new ArrayList<>();
		// The map holds at most two items. The listener records each evicted key together with
		// whether its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> reported.add(key + " " + deleted));
		File old = File.createTempFile("old", ".mp3");
		map.setPath("old", old.getPath());
		map.setCached("old", true);
		map.setCached("used", true);
		// Reading "old" and then "used" leaves "old" as the least recently used, so adding a third
		// item evicts it.
		map.getItem("old");
		map.getItem("used");
		map.setCached("new", true);

		// The eviction is reported later, so the test waits for it.
		host.until(() -> !reported.isEmpty());
		assertEquals(List.of("old true"), reported);
		assertFalse(old.exists());
		assertFalse(map.contains("old"));
		assertTrue(map.contains("used") && map.contains("new"));
	}

	@Test
	public void mergeAddsMissingItemsAndTakesOnlyTheOtherSidesCachedOnes() {
		AudioCacheMap mine = new AudioCacheMap();
		mine.setPath("both cached", "mine");
		mine.setCached("both cached", true);
		mine.setPath("only theirs cached", "mine");
		AudioCacheMap theirs = new AudioCacheMap();
		theirs.setPath("both cached", "theirs");
		theirs.setCached("both cached", true);
		theirs.setPath("only theirs cached", "theirs");
		theirs.setCached("only theirs cached", true);
		theirs.setStatus("missing", CacheItem.Status.ERROR);

		// The map keeps its own path for an item cached on both sides, takes the other map's path
		// for an item only the other has cached, and gains the item it lacked.
		mine.merge(theirs);
		assertEquals("mine", mine.getPath("both cached"));
		assertEquals("theirs", mine.getPath("only theirs cached"));
		assertEquals(CacheItem.Status.ERROR, mine.getStatus("missing"));
	}
}
