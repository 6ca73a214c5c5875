/*
 * Keeps per-track download state in an access-ordered map, so every read through getItem and every
 * write through the setters marks that item as most recently used. trim drops the least recently
 * used entries past maxSize and hands each downloaded file to a FileDeleteTask after the lock is
 * released. Listeners are copied into locals and called outside the lock. save and load turn the
 * map into JSON and back, with items eldest first, so a load restores the same eviction order.
 */
package com.eldevan.popsunda;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps a track's URI (the key) to its cache item, in least recently used order. Past maxSize the
 * least recently used item goes, and its downloaded file is deleted. Saved as JSON in an
 * app-private file. The methods are synchronized, since savers run on worker threads.
 */
public class AudioCacheMap {

  /**
   * With maxSize 0, trim's second condition still keeps one item, so adding a second item evicts
   * the first.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  public interface FileDeleteListener {
    void onFileDeleted(String key, String path, boolean deleted);
  }

  public StatusListener statusListener;
  public FileDeleteListener deleteListener;

  private final int maxSize;
  private String directory;
  /**
   * The true argument gives access order: get and put move a key to the end, while containsKey
   * does not, so contains leaves the eviction order alone.
   */
  private final LinkedHashMap<String, CacheItem> items =
          new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

  public AudioCacheMap() {
    this(AudioCacheService.getDefaultCacheSize(), null);
  }

  public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            .getAbsolutePath();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key) {
    // An absent key yields CacheItem.empty() and is not added, so lookups never grow the map; only
    // the setters, through edit, create items.
    CacheItem item = items.get(key);
    return item != null ? item : CacheItem.empty();
  }

  public synchronized CacheItem.Status getStatus(String key) {
    return getItem(key).status;
  }

  public synchronized boolean isCached(String key) {
    return getItem(key).cached;
  }

  public synchronized String getPath(String key) {
    return getItem(key).path;
  }

  public synchronized String getFileName(String key) {
    return new File(getPath(key)).getName();
  }

  public synchronized String getDirectory() {
    return directory;
  }

  public synchronized String generatePath(String key) {
    // For a URI whose last segment is song.mp3 this gives the directory plus song.mp3; a URI with
    // no path segment uses an empty name.
    String name = Uri.parse(key).getLastPathSegment();
    return new File(directory, name != null ? name : "").getPath();
  }

  public synchronized void setPath(String key, String path) {
    edit(key).path = path;
  }

  public synchronized void setCached(String key, boolean cached) {
    edit(key).cached = cached;
  }

  public synchronized void setSize(String key, int size) {
    edit(key).size = size;
  }

  public void setStatus(String key, CacheItem.Status status) {
    CacheItem.Status old;
    // The item is changed under the lock but the listener runs after it, so a listener that blocks
    // or calls back into this map does not hold the lock.
    synchronized (this) {
      CacheItem item = edit(key);
      old = item.status;
      item.status = status;
    }
    StatusListener listener = statusListener;
    // Only a real change is reported: setting QUEUED on an item that is already QUEUED calls no
    // listener.
    if (old != status && listener != null) listener.onStatusChanged(key, status);
  }

  public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
    // These are two separately locked steps, so another thread can briefly see the new size with
    // the old status.
    setSize(key, size);
    setStatus(key, status);
  }

  /**
   * Adds the other map's items that this one lacks, and takes the other's item where only that one
   * is cached.
   */
  public void merge(AudioCacheMap other) {
    List<Map.Entry<String, CacheItem>> entries;
    // The other map's entries are copied under its own lock, which is released before this one is
    // taken, so the two locks are never held together. Merged entries share the other map's
    // CacheItem objects.
    synchronized (other) {
      entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : entries) {
        CacheItem mine = items.get(entry.getKey());
        // A cached item here is never replaced. If mine is uncached and theirs is cached, theirs
        // wins; if both are uncached, mine stays.
        if (mine == null || (!mine.cached && entry.getValue().cached)) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
    trim();
  }

  /**
   * A cancelled save stops between items and leaves the old file as it was.
   */
  public void save(Context context, String filename, Cancellable canceller) throws IOException {
    JSONObject json = new JSONObject();
    JSONArray array = new JSONArray();
    try {
      synchronized (this) {
        json.put("directory", directory);
        // Iterating does not reorder an access-ordered map, so items are written eldest first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
          // Returning here skips PrivateFiles.write, so nothing is written for a cancelled save.
          if (canceller != null && canceller.isCancelled()) return;
          CacheItem item = entry.getValue();
          array.put(new JSONObject()
                  .put("key", entry.getKey())
                  .put("path", item.path)
                  .put("cached", item.cached)
                  .put("size", item.size)
                  .put("status", item.status.name()));
        }
      }
      json.put("items", array);
    } catch (JSONException e) {
      throw new IOException(e);
    }
    PrivateFiles.write(context, filename, json.toString(), canceller);
  }

  /**
   * Replaces this map's items with the file's; a missing file throws FileNotFoundException.
   */
  public void load(Context context, String filename, Cancellable canceller) throws IOException {
    // The file is read before the lock is taken, so a slow read does not block other callers.
    String text = PrivateFiles.read(context, filename);
    try {
      JSONObject json = new JSONObject(text);
      JSONArray array = json.getJSONArray("items");
      synchronized (this) {
        // A file without a directory field keeps the current directory.
        directory = json.optString("directory", directory);
        items.clear();
        for (int i = 0; i < array.length(); i++) {
          // A cancelled load returns holding only the items read so far, without trimming;
          // AudioCacheLoader then reports CANCELLED and does not register the map.
          if (canceller != null && canceller.isCancelled()) return;
          JSONObject object = array.getJSONObject(i);
          CacheItem item = new CacheItem();
          item.path = object.getString("path");
          item.cached = object.getBoolean("cached");
          item.size = object.getInt("size");
          // valueOf throws IllegalArgumentException for an unknown name, and the catch below turns
          // it into an IOException; by then the old items are already cleared.
          item.status = CacheItem.Status.valueOf(object.getString("status"));
          items.put(object.getString("key"), item);
        }
      }
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException(e);
    }
    trim();
  }

  /**
   * Every caller already holds the lock. A new item goes to the end of the order, so the trim it
   * triggers evicts older items and never the new one.
   */
  private CacheItem edit(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
      trim();
    }
    return item;
  }

  private void trim() {
    Map<String, CacheItem> evicted = new LinkedHashMap<String, CacheItem>();
    synchronized (this) {
      // The size > 1 check keeps one item even when maxSize is 0 or less. Example: maxSize 3 with
      // 4 items removes only the one used longest ago.
      while (items.size() > maxSize && items.size() > 1) {
        String eldest = items.keySet().iterator().next();
        evicted.put(eldest, items.remove(eldest));
      }
    }
    // Files are deleted only for downloaded items with a non-empty path. deleteListener is read
    // when the task reports back, so a listener set after the eviction still hears of it.
    for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
      final String key = entry.getKey();
      final String path = entry.getValue().path;
      if (entry.getValue().cached && path != null && path.length() > 0) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onDeleted(boolean result) {
            FileDeleteListener listener = deleteListener;
            if (listener != null) listener.onFileDeleted(key, path, result);
          }
        }).execute(path);
      }
    }
  }
}
