/*
 * Marks one entry of an audio cache file as downloaded. It loads the file into a new
 * AudioCacheMap, sets the key's path, cached flag and DOWNLOADED status, and saves the map back.
 * Requests run one at a time on the IntentService worker thread, so load-modify-save cycles do not
 * interleave within this service. onStartCommand runs first on the main thread: it enters the
 * foreground on O and later and handles CANCEL by setting the flag of the step in progress through
 * the volatile canceller field. Results go out as ERROR, CANCELLED or SAVED local broadcasts
 * carrying the request's extras.
 */
package com.eldevan.popsunda;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater
extends IntentService
{
  /**
   * Shared with AudioCacheSaver: one channel id and one notification id for both services.
   */
  private static String channelId = "audio_cache";
  private static int notificationId =
    R.id.audio_cache_save_notification;

  private boolean foreground;
  /**
   * Holds the flag of the load or save step now running on the worker thread; written there and
   * read on the main thread, hence volatile.
   */
  private volatile Cancellable canceller;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  /**
   * Copies the request's extras so receivers can tell which update was cancelled.
   */
  private void sendCancelledBroadcast(Intent intent)
  {
    Intent cancelled_intent;

    cancelled_intent = new Intent();
    cancelled_intent.setAction
      ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.CANCELLED");
    cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(intent != null)
      cancelled_intent.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(cancelled_intent);
  }

  /**
   * Reports a failed check, load or save; the request intent's extras are copied so receivers can
   * identify it.
   */
  private void sendErrorBroadcast(Intent intent)
  {
    Intent bad_intent;

    bad_intent = new Intent();
    bad_intent.setAction
      ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.ERROR");
    bad_intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(intent != null)
      bad_intent.putExtras(intent);
    broadcastManager.sendBroadcast(bad_intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Create a notification channel for the notification (depending
    // on the version)
    NotificationManager notman = (NotificationManager)
      getSystemService(Context.NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel
        (channelId,getString(R.string.audio_manager_notification_channel),
         NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notman.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy()
  {
    // Reads the field once into a local, so the worker thread clearing it cannot make it null
    // between the check and the cancel.
    Cancellable current = canceller;
    if(current != null)
    {
      current.cancel();
      canceller = null;
    }
    if(foreground)
    {
      stopForeground(true);
      foreground = false;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // The label lets every exit path break out to the foreground teardown at the end, so the
    // notification is dropped after each SET_DOWNLOADED outcome.
    handling:
    if(intent != null)
    {
      final String action = intent.getAction();
      if("com.eldevan.popsunda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
      {
        String filename = intent.getStringExtra
          (AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        // The extras are checked in the order filename, key, path; the first missing or empty one
        // ends the request with ERROR before any file is read or written.
        if(filename == null || filename.length() <= 0)
          sendErrorBroadcast(intent);
        else
        {
          String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
          if(key == null || key.length() <= 0)
            sendErrorBroadcast(intent);
          else
          {
            String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
            if(path == null || path.length() <= 0)
              sendErrorBroadcast(intent);
            else
            {
              // A new map is filled from the file each time, so the update is applied on top of
              // what was last saved rather than on any map held in memory.
              AudioCacheMap map = new AudioCacheMap();
              Cancellable loadCanceller = new CancelFlag();
              canceller = loadCanceller;
              try
              {
                map.load(this,filename,loadCanceller);
                // The canceller is cleared after each step so a late CANCEL from onStartCommand
                // does not touch a finished flag. onDestroy may clear it first, so the step's own
                // flag is read.
                if(loadCanceller.isCancelled())
                {
                  sendCancelledBroadcast(intent);
                  canceller = null;
                  break handling;
                }
                canceller = null;
              }
              catch(FileNotFoundException e)
              {
                // A missing cache file leaves the map empty
              }
              catch(IOException e)
              {
                // Any other read failure ends the request with ERROR, so an unreadable file is
                // never overwritten by a map holding only this one entry.
                e.printStackTrace();
                sendErrorBroadcast(intent);
                canceller = null;
                break handling;
              }
              // All three settings go on the one key before the save, so the file is written once
              // with the entry complete.
              map.setPath(key,path);
              map.setCached(key,true);
              map.setStatus(key,CacheItem.Status.DOWNLOADED);

              if(filename != null && filename.length() > 0)
              {
                Cancellable saveCanceller = new CancelFlag();
                canceller = saveCanceller;
                try
                {
                  map.save(this,filename,saveCanceller);

                  // A cancel during the save replies CANCELLED rather than SAVED.
                  if(saveCanceller.isCancelled())
                  {
                    sendCancelledBroadcast(intent);
                    break handling;
                  }
                  else
                  {
                    canceller = null;
                    Intent done_intent = new Intent();
                    done_intent.setAction
                      ("com.eldevan.popsunda.AudioCacheUpdater.broadcast.SAVED");
                    done_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null)
                      done_intent.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(done_intent);
                    break handling;
                  }
                }
                catch(IOException e)
                {
                  // A failed save is logged and falls through to the ERROR broadcast below, which
                  // is reached only after such a failure.
                  e.printStackTrace();
                }
              }

              sendErrorBroadcast(intent);
            }
          }
        }
      }
      else
      if("com.eldevan.popsunda.AudioCacheUpdater.action.CANCEL".equals(action))
      {
      }
    }

    // Runs for every request, including a null or unknown one, so the foreground state taken in
    // onStartCommand never stays after the request ends.
    if(foreground)
    {
      stopForeground(true);
      foreground = false;
    }
  }

  /**
   * Runs on the main thread for every start request, ahead of the queue, so a CANCEL can reach a
   * step already running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId)
  {
    if(intent != null)
    {
      // Any non-null request on O and later, a CANCEL included, enters the foreground with the
      // saving notification.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      {
        Notification notification =
          new NotificationCompat.Builder(getApplicationContext(),channelId)
          .setContentTitle(getString(R.string.audio_notification_saving))
          .setContentText("")
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(R.drawable.ic_save_white_24dp)
          .setShowWhen(false)
          .build();
        foreground = true;
        startForeground(notificationId,notification);
      }

      final String action = intent.getAction();
      if(action != null &&
         action.equals("com.eldevan.popsunda.AudioCacheUpdater.action.CANCEL"))
      {
        // Flags the running step, if any, then drops the notification and asks the service to
        // stop.
        Cancellable current = canceller;
        if(current != null)
          current.cancel();
        stopForeground(true);
        foreground = false;
        stopSelf();
      }
    }
    return(super.onStartCommand(intent,flags,startId));
  }
}
