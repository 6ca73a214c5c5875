/*
 * Keeps the currently selected audio cache map (currentKey, currentCache) and a static registry of
 * maps by key, and passes the real work to other services: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * downloads into caches that are no longer selected. Those services report back through local
 * broadcasts, which the four inner receivers registered in onCreate turn into map updates and into
 * this service's own BROADCAST_* events. While activeDownloadCount is above zero the service stays
 * in the foreground with a progress notification; when the count falls back to zero it saves
 * changed data and leaves the foreground. savingFilename and loadingFilename track the save and
 * load in flight, so results for stale requests are ignored, and a pendingKey load starts only
 * after the current save ends.
 */
package com.eldevan.popsunda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public AudioCacheApi methods delegate to currentCache and return neutral values (false, "",
 * CacheItem.empty()) once onDestroy has set currentCache to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  /**
   * Passed as the first constructor argument of every AudioCacheMap this service creates, and
   * exposed to callers through getDefaultCacheSize.
   */
  private static final int DEFAULT_CACHE_SIZE = 1024;
  /**
   * Also used as the name of the SharedPreferences file that holds the notfound_ flags written by
   * markNotFound and read by requestLoad.
   */
  private static final String TAG = "AudioCacheService";
  /**
   * The channel with this id is created in onCreate on API 26 and later, and
   * getNotificationBuilder builds on it.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

  /*package*/ static final String ACTION_START = "com.eldevan.popsunda.AudioCache.action.START";

  /*package*/ static final String ACTION_SAVE_CACHE =
          "com.eldevan.popsunda.AudioCache.action.SAVE_CACHE";
  /*package*/ static final String ACTION_LOAD_CACHE =
          "com.eldevan.popsunda.AudioCache.action.LOAD_CACHE";
  /*package*/ static final String ACTION_DELETE = "com.eldevan.popsunda.AudioCache.action.DELETE";
  /*package*/ static final String ACTION_SET_ITEM = "com.eldevan.popsunda.AudioCache.action.SET_ITEM";
  /*package*/ static final String ACTION_DOWNLOAD = "com.eldevan.popsunda.AudioCache.action.DOWNLOAD";

  /*package*/ static final String BROADCAST_DELETED = "com.eldevan.popsunda.AudioCache.broadcast.DELETED";
  /*package*/ static final String BROADCAST_DOWNLOADED =
          "com.eldevan.popsunda.AudioCache.broadcast.DOWNLOADED";
  /*package*/ static final String BROADCAST_DOWNLOADING =
          "com.eldevan.popsunda.AudioCache.broadcast.DOWNLOADING";
  /*package*/ static final String BROADCAST_ALREADY_IN_CACHE =
          "com.eldevan.popsunda.AudioCache.broadcast.ALREADY_IN_CACHE";
  /*package*/ static final String BROADCAST_STATUS_CHANGE =
          "com.eldevan.popsunda.AudioCache.broadcast.STATUS_CHANGE";
  /*package*/ static final String BROADCAST_ERROR = "com.eldevan.popsunda.AudioCache.broadcast.ERROR";
  /*package*/ static final String BROADCAST_LOADED = "com.eldevan.popsunda.AudioCache.broadcast.LOADED";
  /*package*/ static final String BROADCAST_SAVED = "com.eldevan.popsunda.AudioCache.broadcast.SAVED";
  /*package*/ static final String BROADCAST_CANCELLED =
          "com.eldevan.popsunda.AudioCache.broadcast.CANCELLED";

  /*package*/ static final String EXTRA_FILE = "com.eldevan.popsunda.extra.FILE";
  /*package*/ static final String EXTRA_FILENAME = "com.eldevan.popsunda.extra.FILENAME";
  /*package*/ static final String EXTRA_MERGE_AND_DELETE =
          "com.eldevan.popsunda.extra.MERGE_AND_DELETE";
  /*package*/ static final String EXTRA_ERROR_MESSAGE = "com.eldevan.popsunda.extra.ERROR_MESSAGE";
  /*package*/ static final String EXTRA_FROM_URI = "com.eldevan.popsunda.extra.FROM_URI";
  /*package*/ static final String EXTRA_TO_PATH = "com.eldevan.popsunda.extra.TO_PATH";
  /*package*/ static final String EXTRA_STATUS = "com.eldevan.popsunda.extra.STATUS";
  /*package*/ static final String EXTRA_AUTOPLAY = "com.eldevan.popsunda.extra.AUTOPLAY";
  /*package*/ static final String EXTRA_AUTOPLAY_INTENT =
          "com.eldevan.popsunda.extra.AUTOPLAY_INTENT";
  /*package*/ static final String EXTRA_ONLY_IF_CHANGED =
          "com.eldevan.popsunda.extra.ONLY_IF_CHANGED";
  /*package*/ static final String EXTRA_OVERWRITE = "com.eldevan.popsunda.extra.OVERWRITE";
  /*package*/ static final String EXTRA_KEY = "com.eldevan.popsunda.extra.KEY";
  /*package*/ static final String EXTRA_PATH = "com.eldevan.popsunda.extra.PATH";

  /*package*/ static final String EXTRA_AUDIO_CACHE_FILENAME =
          "com.eldevan.popsunda.extra.AUDIO_CACHE_FILENAME";
  /*package*/ static final String EXTRA_TIMESTAMP       = "com.eldevan.popsunda.extra.TIMESTAMP";
  /*package*/ static final String EXTRA_PROGRESS_BYTES  = "com.eldevan.popsunda.extra.PROGRESS_BYTES";
  /*package*/ static final String EXTRA_TOTAL_BYTES     = "com.eldevan.popsunda.extra.TOTAL_BYTES";
  /*package*/ static final String EXTRA_ACCEPT_HEADER   = "com.eldevan.popsunda.extra.ACCEPT_HEADER";
  /*package*/ static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
          "com.eldevan.popsunda.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * Handles FileDownloader broadcasts. An event concerns this service when its cache filename
   * equals currentKey or when the current map already holds the URI. Each ending event
   * (downloaded, cancelled, error) gives back a count only for downloads that were counted, so
   * that activeDownloadCount stays in step with pendingDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The cache key the download was tagged with; download() sets it to currentKey, so after a
      // switchCache this no longer matches and the download is treated as belonging to another
      // cache.
      String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

      // Whether the broadcast belongs to the currently selected cache
      boolean isCurrentCache = fileName != null && fileName.equals(currentKey);

      if ("com.eldevan.popsunda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          // A URI from another cache that is also present in the current map still updates the
          // current map, so both maps can end up recording the same file.
          if (isCurrentCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
            // A download that this service did not queue is counted here, as its end gives a count
            // back.
            if (!isPendingDownload(fromUri)) activeDownloadCount++;
            // Marking the URI as pending after the check means a repeated DOWNLOADING broadcast
            // for it does not count twice: the first moves the count from 0 to 1 and adds the URI,
            // the second finds it pending and leaves the count at 1.
            addPendingDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("com.eldevan.popsunda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            currentCache.setCached(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
            // The autoplay flag and PendingIntent come back from the downloader as the extras
            // download() put on its request; a cancelled PendingIntent is simply skipped.
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Do nothing
                }
              }
            }
            // Decrement the active download counter
            // only for downloads that incremented it
            // when entering the QUEUED status
            boolean doDecrement = isCurrentCache || isPendingDownload(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              // Dropping the empty set keeps null as the single "nothing pending";
              // isPendingDownload and addPendingDownload both handle null.
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if (doDecrement) {
              activeDownloadCount--;
              // The count is clamped so extra ending events cannot drive it negative; e.g. with
              // one download left, 1 becomes 0, changes are saved and stopForeground(true) removes
              // the notification as well.
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download tagged with another cache key is handed to AudioCacheUpdater so that key's
          // saved cache records it; this runs even when the branch above also updated the current
          // map.
          if (!isCurrentCache) {
            // Let the AudioCacheUpdater record the download
            // in the cache file it belongs to
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if (fileName != null
                    && !fileName.isEmpty()
                    && fromUri != null
                    && !fromUri.isEmpty()
                    && toPath != null
                    && !toPath.isEmpty()) {
              Intent updaterIntent =
                      new Intent(
                              "com.eldevan.popsunda.AudioCacheUpdater.action.SET_DOWNLOADED",
                              null,
                              getApplicationContext(),
                              AudioCacheUpdater.class);
              // All of the downloader's extras, autoplay ones included, are copied first, and the
              // next three lines then set the cache key, URI and path under the updater's own
              // keys.
              if (intent != null) updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
              updaterIntent.putExtra(EXTRA_KEY, fromUri);
              updaterIntent.putExtra(EXTRA_PATH, toPath);
              // Started as a foreground service, so the updater has to call startForeground itself
              // soon after it starts, as Android requires.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }

      // Progress only refreshes the notification; the map status is left as DOWNLOADING.
      if ("com.eldevan.popsunda.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            long downloadedBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            String toFileName = "";
            // For example a toPath of "/files/audio/song.mp3" shows "song.mp3" as the notification
            // text.
            if (toPath != null) toFileName = fileNameOf(toPath);
            // Both byte counts are narrowed to int for setProgress; with no extras both default to
            // 0.
            Notification notification =
                    getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int) totalBytes, (int) downloadedBytes, false)
                            .build();
            // Using the same id as startForeground replaces the foreground notification rather
            // than posting a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.eldevan.popsunda.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
            // Only downloads that were counted give a count back; a URI that merely exists in the
            // current map but was never counted changes the status only.
            if (isCurrentCache || isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.eldevan.popsunda.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentCache || currentCache.contains(fromUri)) {
            currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            // A non-empty message from the downloader is forwarded as is; otherwise listeners get
            // the generic error with an empty EXTRA_FILE.
            if (errorMessage != null && errorMessage.length() > 0) {
              // Broadcast the error message
              Intent broadcast = new Intent();
              broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              // Broadcast a generic error
              broadcastError();
            }
            // Same count rule as for cancellation: only the current cache's downloads or those
            // marked pending are given back.
            if (isCurrentCache || isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) pendingDownloads = null;
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles the outcome of AudioCacheUpdater requests made for downloads of non-selected caches.
   * Autoplay and the downloaded broadcast follow a successful update, and only URIs still in
   * pendingDownloads give back a count here.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra(EXTRA_PATH);
          // These autoplay extras reach the updater because the downloader's extras were copied
          // onto its request when it was started.
          final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Do nothing
              }
            }
          }
          // Both branches tell listeners the file is downloaded; the pending branch also removes
          // the URI and gives back its count, so this service can leave the foreground once it was
          // the last one.
          if (isPendingDownload(fromUri)) {
            // Downloads started by this service also
            // update the active download count
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      }

      // A cancelled update sends no broadcast of its own; it only settles the count for pending
      // URIs.
      if ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            // Downloads started by this service also
            // update the active download count
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      // Errors from the updater are handled like cancellations: no broadcast, only the count for
      // pending URIs.
      if ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            // Downloads started by this service also
            // update the active download count
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results for two kinds of load: normal loads started by loadFile and
   * tracked through loadingFilename, and merge-and-delete loads started by requestLoad, which are
   * not tracked and are told apart by EXTRA_MERGE_AND_DELETE.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.eldevan.popsunda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (mergeAndDelete) {
            // Load, merge to unsaved progress and delete the saved file
            if (mergeAndDelete(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentKey)) {
            // Load normally
            selectCache(filename, true);
            if (filename.equals(pendingKey)) pendingKey = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Cleared only after selectCache, which is what stops the reload described above.
            loadingFilename = "";
          }
        }
      }

      // Cancellations are matched against loadingFilename only, so cancelled merge-and-delete
      // loads are ignored.
      if ("com.eldevan.popsunda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }

      // For a merge-and-delete load a missing file is flagged so requestLoad never asks for it
      // again; for a normal load listeners get a generic error.
      if ("com.eldevan.popsunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (mergeAndDelete) {
          // Remember not to try again to load this file
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }

      // Errors in merge-and-delete loads are neither reported nor flagged, so requestLoad may try
      // that file again later.
      if ("com.eldevan.popsunda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the save named in savingFilename. Each of the three
   * outcomes clears savingFilename and then starts the deferred load of pendingKey, if there is
   * one.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.eldevan.popsunda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // Only a successful save moves lastSaveTime, so after a cancel or error
          // hasUnsavedChanges stays true and the next saveIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0) {
            // loadFile does nothing when pendingKey is already the file being loaded, yet
            // pendingKey is cleared in any case.
            loadFile(pendingKey);
            pendingKey = "";
          }
        }
      }

      if ("com.eldevan.popsunda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0) {
            loadFile(pendingKey);
            pendingKey = "";
          }
        }
      }

      if ("com.eldevan.popsunda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingKey != null && pendingKey.length() > 0) {
            loadFile(pendingKey);
            pendingKey = "";
          }
        }
      }
    }
  }

  /**
   * The four receivers are null until onCreate registers them and are set back to null in
   * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * An empty key means no cache has been selected yet; switchCache then merges whatever was
   * collected into the first selected cache.
   */
  private String currentKey = "";
  /**
   * Static, so registered maps outlive a single service instance; created lazily by registerCache
   * as a ConcurrentHashMap, and getCache returns null until then.
   */
  private static Map<String, AudioCacheMap> caches;
  /**
   * Given to every map this service selects; it turns each file deletion result into a DELETED
   * broadcast or an ERROR broadcast carrying the key and a message with the path.
   */
  private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };
  /**
   * This first map gets its status listener in onCreate; onDestroy sets the field to null, which
   * is why public methods check it.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
  /**
   * Times in milliseconds; hasUnsavedChanges compares lastChangeTime, moved by status changes and
   * loads, with lastSaveTime, moved by successful saves.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  /**
   * URIs whose downloads are counted in activeDownloadCount; null stands for an empty set.
   */
  private Set<String> pendingDownloads;
  /**
   * Set in onCreate; every broadcast this service sends or receives goes through it and stays
   * inside the app process.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Name of the load in flight, or "" when idle. A new loadFile for another name overwrites it,
   * after which results for the earlier name no longer match and are ignored.
   */
  private String loadingFilename;
  /**
   * Name of the save in flight, or "" when idle; works like loadingFilename, and startSaving skips
   * a second save under the same name.
   */
  private String savingFilename;
  /**
   * Key to load once the save in flight ends; the saver receiver loads it and clears it.
   */
  private String pendingKey = "";
  /**
   * Incremented by every download() call that gets past the duplicate check; one that ends early as
   * already in cache or with downloads disabled gives its count back at once.
   */
  private int activeDownloadCount;

  private NotificationManager notificationManager;
  /**
   * One builder is reused for every notification, so text set by a PROGRESS update stays until
   * download() resets it to "".
   */
  private NotificationCompat.Builder notificationBuilder;
  private StatusListener statusListener;

  private static String fileNameOf(String uri) {
    if (uri == null) return "";
    int slashPos = uri.lastIndexOf('/');
    if (slashPos < 0) slashPos = uri.lastIndexOf('\\');
    String fileName = uri;
    if (slashPos >= 0) fileName = fileName.substring(slashPos + 1);
    return fileName;
  }

  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }

  /**
   * The set is created on first use, after pendingDownloads was dropped to null when it emptied.
   */
  private void addPendingDownload(String uri) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(uri);
  }

  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    // Like every broadcast here it carries CATEGORY_DEFAULT, so a receiver's IntentFilter has to
    // list that category to match it.
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastDownloading(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
    broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The empty EXTRA_FILE marks an error that is not tied to a particular file.
   */
  final void broadcastError() {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Unlike broadcastError, this puts the message under EXTRA_ERROR_MESSAGE and the key or URI
   * under EXTRA_FILE.
   */
  final void broadcastErrorFor(String filename, String err) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, err);
    broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastStatusChange(String filename, CacheItem.Status status) {
    Intent broadcast = new Intent();
    broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum name, so receivers can turn it back with
    // CacheItem.Status.valueOf.
    broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
    broadcast.putExtra(AudioCacheService.EXTRA_FILE, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  public final boolean containsItem(String uri) {
    return currentCache != null ? currentCache.contains(uri) : false;
  }

  /*
   * cancelDownload
   *
   * Cancel the download of the given URI if it is
   * queued or in progress.
   */
  public final void cancelDownload(String fromUri) {
    if (currentCache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        CacheItem.Status status = currentCache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING) {
          // Ask the FileDownloader to cancel the download
          Intent cancelIntent = new Intent("com.eldevan.popsunda.FileDownloader.action.CANCEL",
                  null,
                  getApplicationContext(),
                  FileDownloader.class);
          cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
          cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
          cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
          startService(cancelIntent);
        }
      }
    }
  }

  /**
   * Returns true as soon as the URI is cached and NetworkUtils.isEnabled() holds, even when the
   * path is empty or the deletion is still running; the real result comes later as a DELETED or
   * ERROR broadcast. It returns false with no broadcast otherwise.
   */
  public final boolean deleteItem(final String fromUri) {
    if (currentCache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        if (NetworkUtils.isEnabled()) {
          if (currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
              if (new File(path).exists()) {
                // Delete the audio file from the disk and data store. The map is kept, as
                // onDestroy clears currentCache.
                final AudioCacheMap cache = currentCache;
                // The callback updates the captured map, so if switchCache replaces currentCache
                // before the task ends, the item is still cleared in the map that held it.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public final void onDeleted(boolean result) {
                    if (result) {
                      cache.setCached(fromUri, false);
                      cache.setStatus(fromUri, CacheItem.Status.READY);
                      broadcastDeleted(fromUri, path);
                    } else {
                      broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                  }
                });
                task.execute(path);
              } else {
                // Just clear the cached flag
                currentCache.setCached(fromUri, false);
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /*
   * download
   *
   * Given a url in fromUri, enqueue the url for download. The method returns
   * immediately while the download runs in the background. If a true value is
   * supplied in autoplay, the given autoplayIntent is sent once the file is
   * downloaded.
   *
   * Unless overwrite is true, a file that is already in the cache is not
   * downloaded again and a BROADCAST_ALREADY_IN_CACHE broadcast is sent instead.
   */
  public final boolean download(
          final String fromUri,
          final boolean overwrite,
          final boolean autoplay,
          final PendingIntent autoplayIntent) {
    // A URI that is already pending returns true without touching the count, so a second call for
    // it neither queues another download nor raises the count twice.
    if (isPendingDownload(fromUri)) return true;
    // The service goes to the foreground before any check that might return early; such a return
    // gives the count back.
    startForegroundNotification(
            getNotificationBuilder()
            .setContentText("")
            .build());
    if (currentCache != null) {
      if (fromUri != null && fromUri.length() > 0) {
        // With overwrite the cached-file check is skipped and the file is queued again.
        if (! overwrite && currentCache.isCached(fromUri)) {
          // The target file is already in the cache
          String path = currentCache.getPath(fromUri);
          File file = new File(path);
          // If the recorded file no longer exists, execution falls through and the URI is
          // downloaded again.
          if (file.exists()) {
            currentCache.setStatus(fromUri, CacheItem.Status.READY);
            broadcastAlreadyInCache(fromUri, path);
            stopForegroundNotification();
            return true;
          }
        }
        // Downloads are only queued while NetworkUtils.isEnabled() holds; otherwise the count
        // taken at entry is given back below.
        boolean enableDownloads = NetworkUtils.isEnabled();
        if (enableDownloads) {
          // Queue the given URI to be downloaded by a FileDownloader
          currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
          // The cache directory is created before the path is generated, and the result of mkdirs
          // is not checked.
          File dir = new File(currentCache.getDirectory());
          dir.mkdirs();
          // The generated path is stored in the map first, so EXTRA_TO_PATH below reads back the
          // stored value.
          String filePath = currentCache.generatePath(fromUri);
          currentCache.setPath(fromUri, filePath);
          Intent downloaderIntent = new Intent(this,
                  FileDownloader.class);
          downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
          downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
          downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
          downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
          // This key lets the downloader's broadcasts be matched to the current cache; after a
          // switchCache they count as another cache's and are passed to AudioCacheUpdater.
          downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
          downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
          if (autoplayIntent != null) downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
          downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
          // Reject HTML responses
          ArrayList<String> unacceptable = new ArrayList<String>();
          unacceptable.add("text/html");
          downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
          startService(downloaderIntent);
          // The URI is marked pending so its count, taken at entry, is given back exactly once by
          // the ending broadcast, and the DOWNLOADING handler does not raise it again.
          addPendingDownload(fromUri);
          return true;
        }
      }
    }
    // Reached for a null or empty URI, a null currentCache or disabled downloads; the count taken
    // at entry is given back.
    stopForegroundNotification();
    return false;
  }

  final boolean isPendingDownload(String uri) {
    // Null-safe on both the set and the URI, so it can be called before any download was queued.
    return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
  }

  public final boolean enqueueDownload(String uri) {
    return download(uri, false, false, null);
  }

  /**
   * Returns null for a null or empty key, before any registration, or when nothing is registered
   * under the key.
   */
  public static AudioCacheMap getCache(String key) {
    AudioCacheMap cache = null;
    if (key != null && key.length() > 0)
      if (caches != null)
        cache = caches.get(key);
    return cache;
  }

  public final String getCacheDirectory() {
    return currentCache != null ? currentCache.getDirectory() : "";
  }

  public final CacheItem getItem(String uri) {
    return currentCache != null ? currentCache.getItem(uri) : CacheItem.empty();
  }

  public final String getItemPath(String uri) {
    return currentCache != null ? currentCache.getPath(uri) : "";
  }

  public final String getItemFileName(String uri) {
    return currentCache != null ? currentCache.getFileName(uri) : "";
  }

  /**
   * Built once and then shared by download() and the PROGRESS handler; the ongoing, alert-once
   * settings keep repeated progress updates silent.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat
              .Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  public final boolean isCached(String uri) {
    return currentCache != null ? currentCache.isCached(uri) : false;
  }

  /**
   * A null cache removes the key; a null or empty key is ignored. The registry is created even
   * when the call only removes.
   */
  public static void registerCache(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (caches == null) caches = new ConcurrentHashMap<String, AudioCacheMap>();
      if (cache != null) {
        caches.put(key, cache);
      } else {
        caches.remove(key);
      }
    }
  }

  /**
   * Starts AudioCacheLoader unless the same file is already loading; the result reaches
   * AudioCacheLoaderReceiver, and a deferred pendingKey for this file is dropped since the load is
   * now started.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0) {
      if (! filename.equals(loadingFilename)) {
        // Start loading unless this file is already being loaded
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(loaderIntent);
        if (filename.equals(pendingKey)) pendingKey = "";
      }
    }
  }

  /**
   * Merges the map the loader registered under filename into the current data and deletes that
   * file, e.g. with currentKey "a" and filename "b": the current map is merged into map b, b
   * becomes currentCache and is registered under "a", file "b" is deleted and flagged, and "b" is
   * removed from the registry. Returns false for the current key or an unregistered name.
   */
  private boolean mergeAndDelete(String filename) {
    boolean done = false;
    if (filename != null && filename.length() > 0 && ! filename.equals(currentKey)) {
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache != null) {
        // Attaching the listeners makes status changes and deletions on the map now in use reach
        // this service.
        cache.deleteListener = this.deleteListener;
        cache.statusListener = this.cacheStatusListener;
        if (cache != currentCache && currentCache != null) {
          // Merge the current cache into the loaded one
          cache.merge(currentCache);
        }
        // Switch to the merged cache in currentCache
        currentCache = cache;
        // Register the merged cache under the current key
        AudioCacheService.registerCache(currentKey, currentCache);
        // Delete the file from the device
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
          // The deletion runs in the background and its result is ignored by
          // MergedFileDeleteCallback.
          FileDeleteTask task = new FileDeleteTask(new MergedFileDeleteCallback(this, path));
          task.execute(path);
        }
        // Remember not to load the file anymore
        markNotFound(this, filename);
        // Unregister the loaded cache
        if (filename != null && filename.length() > 0 && caches != null) {
          caches.remove(filename);
        }
        done = true;
      }
    }
    return done;
  }

  /**
   * Writes "notfound_" plus the filename as true into the TAG preferences file; apply() writes
   * asynchronously, and null or empty names are skipped.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Each status change on the selected map marks the data as unsaved, notifies app listeners
   * through a STATUS_CHANGE broadcast and then calls statusListener when one is set.
   */
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String fileName, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(fileName, status);
      if (statusListener != null) statusListener.onStatusChanged(fileName, status);
    }
  };

  /**
   * Called whenever activeDownloadCount reaches zero and in onDestroy; it saves the current map
   * under currentKey only when there are unsaved changes.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaving(currentKey, currentCache);
    }
  }

  private void saveCache(String filename) { startSaving(filename, currentCache); }

  /**
   * The map is registered under filename before the saver starts, so getCache(filename) returns it
   * while saving. A save already in flight under the same name is not started twice, while one
   * under another name replaces savingFilename.
   */
  private void startSaving(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cache != null) {
        if (! filename.equals(savingFilename)) {
          // Save the cache unless it is already
          // being saved under this filename
          Intent saverIntent = new Intent(this, AudioCacheSaver.class);
          registerCache(filename, cache);
          saverIntent.putExtra(EXTRA_FILENAME, filename);
          savingFilename = filename;
          ContextCompat.startForegroundService(this, saverIntent);
        }
      }
    }
  }

  /**
   * Starts a merge-and-delete load of another saved cache unless it is the current key or was
   * flagged by markNotFound. The request is not tracked in loadingFilename.
   */
  public final void requestLoad(String filename) {
    if (filename.length() > 0) {
      boolean isKnownNotFound = false;
      // Don't ask again to load files marked as
      // missing, deleted or merged-and-deleted
      SharedPreferences prefs = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (prefs != null) {
        isKnownNotFound = prefs.getBoolean("notfound_" + filename, false);
      }
      if (! isKnownNotFound && ! filename.equals(currentKey)) {
        // Load and merge-delete audiocaches other than
        // the currently loaded one
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loaderIntent);
      }
    }
  }

  /**
   * For example a change at 1000 ms and a save finished at 1500 ms give false; a later change at
   * 1600 ms makes it true again.
   */
  private boolean hasUnsavedChanges() {
    return (lastChangeTime > lastSaveTime);
  }

  /**
   * This and the setters below do nothing once onDestroy has cleared currentCache.
   */
  public final void setItemFlag(String uri, boolean ready) {
    if (currentCache != null) currentCache.setCached(uri, ready);
  }

  public final void setItemSize(String uri, int size) {
    if (currentCache != null) currentCache.setSize(uri, size);
  }

  public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
    if (currentCache != null) currentCache.setSizeAndStatus(uri, size, status);
  }

  public final void setItemStatus(String uri, CacheItem.Status status) {
    if (currentCache != null) currentCache.setStatus(uri, status);
  }

  /**
   * With a registered map it adopts that map, attaches the listeners and, if merge is true, merges
   * the map in use into it. Without one it registers a fresh empty map under key and asks the
   * loader to fill it; the LOADED handler later calls this again with merge true. currentKey is
   * updated last in both cases.
   */
  private void selectCache(String key, boolean merge) {
    AudioCacheMap cache = AudioCacheService.getCache(key);
    if (cache == null) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      currentCache.statusListener = cacheStatusListener;
      AudioCacheService.registerCache(key, currentCache);
      loadFile(key);
    } else {
      cache.deleteListener = this.deleteListener;
      cache.statusListener = this.cacheStatusListener;
      if (merge && currentCache != null && cache != currentCache) {
        // Merge the current cache into the selected one
        cache.merge(currentCache);
      }
      currentCache = cache;
    }
    currentKey = key;
  }

  /**
   * First selection (empty currentKey) merges what was collected before any key into the chosen
   * cache. Later switches register and save the old map under its old key, detach its listeners
   * and select the new key without merging, so the two caches stay apart.
   */
  public final void switchCache(String key) {
    if (key.length() > 0) {
      if (currentCache != null) {
        if (key.equals(currentKey)) return;
        if (currentKey == null || currentKey.length() <= 0) {
          selectCache(key, true);
          return;
        }
        AudioCacheService.registerCache(currentKey, currentCache);
        saveCache(currentKey);
        // The registry keeps the map, so it lets go of this service; selectCache sets the
        // listeners again when the key is selected.
        currentCache.statusListener = null;
        currentCache.deleteListener = null;
      }
      selectCache(key, false);
    }
  }

  /**
   * Each call raises the count, and startForeground with the same id just updates the notification
   * when already in the foreground.
   */
  private void startForegroundNotification(Notification notification) {
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Gives back one count and clamps at zero; unlike the receivers' path, it does not save before
   * leaving the foreground.
   */
  private void stopForegroundNotification() {
    activeDownloadCount--;
    if (activeDownloadCount <= 0) {
      activeDownloadCount = 0;
      stopForeground(true);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Returning true makes Android call onRebind, not onBind, when a client binds again after all
   * had unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
            (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; the channel is quiet: low importance, hidden
    // on the lock screen, no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
              new NotificationChannel(
                      NOTIFICATION_CHANNEL_ID,
                      getString(R.string.audio_manager_notification_channel),
                      NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared EMPTY map with a fresh one, so status listeners are
    // never attached to EMPTY.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
      currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    currentCache.statusListener = cacheStatusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.eldevan.popsunda.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.eldevan.popsunda.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.eldevan.popsunda.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.eldevan.popsunda.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.eldevan.popsunda.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.eldevan.popsunda.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // savingFilename and loadingFilename start as "" here, so the receivers' equals checks work
      // before any save or load.
      savingFilename = "";
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.eldevan.popsunda.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.eldevan.popsunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.eldevan.popsunda.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.eldevan.popsunda.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFilename = "";
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.eldevan.popsunda.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.eldevan.popsunda.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.eldevan.popsunda.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first so no broadcast handler runs after currentCache is set to
    // null below.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The save has to start before currentCache is cleared, because startSaving needs the map.
    saveIfChanged();
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteListener = null;
    }
    currentCache = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Dispatches the actions this service accepts; START_NOT_STICKY means Android does not recreate
   * the service on its own after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // Nothing to do
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A save or load without a filename falls back to currentKey; with both empty, startSaving
      // and loadFile do nothing.
      if ((filename == null || filename.length() == 0)
              && currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      // With EXTRA_ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges is true.
      boolean savingOnlyIfModified = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if (! savingOnlyIfModified || hasUnsavedChanges())
        saveCache(filename);
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0)
              && currentKey != null && currentKey.length() > 0) {
        filename = currentKey;
      }
      loadFile(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {
      // Nothing to do
    } else if (action.equals(ACTION_DOWNLOAD)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      // The result is ignored here; outcomes reach clients through broadcasts.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      // Same as for downloads: the deletion result is reported later as a broadcast.
      deleteItem(fromUri);
    }
    return Service.START_NOT_STICKY;
  }
}
