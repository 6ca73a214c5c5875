/*
 * Saves one in-memory audio cache map to its file on a background thread and reports the outcome
 * through local broadcasts. For each start request, onStartCommand runs first on the main thread.
 * It puts the service in the foreground on Android O and later and handles CANCEL at once, before
 * the base class queues the intent for onHandleIntent. The volatile canceller field holds the flag
 * of the save in progress, so the main thread can stop a save running on the worker thread.
 * Outcomes go out as ERROR, CANCELLED or SAVED broadcasts that carry the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
  /**
   * Same channel id and notification id as AudioCacheUpdater, so both services post their saving
   * notification into one channel under one id.
   */
  private static String channelId = "audio_cache";
  private static int notificationId = R.id.audio_cache_save_notification;

  private boolean foreground;
  /**
   * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
   * and onDestroy, hence volatile.
   */
  private volatile Cancellable canceller;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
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
    // NotificationChannel exists only from API 26; creating a channel whose id already exists
    // leaves the user's settings for it unchanged.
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
    // Sets the running save's flag when the service is torn down, so map.save can stop early.
    if(canceller != null)
    {
      canceller.cancel();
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
    String filename = intent.getStringExtra
      (AudioCacheService.EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.getCache(filename);

    // A missing map or an empty filename is reported as ERROR without any file access; the
    // request's extras are copied so receivers can match the reply.
    if(map == null || filename == null || filename.length() <= 0)
    {
      Intent bad_intent = new Intent();
      bad_intent.setAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.ERROR");
      bad_intent.addCategory(Intent.CATEGORY_DEFAULT);
      if(intent != null)
        bad_intent.putExtras(intent);
      broadcastManager.sendBroadcast(bad_intent);
    }
    else
    {
      // A fresh flag for each save, so a cancel aimed at an earlier save cannot mark this one.
      Cancellable saveCanceller = new CancelFlag();
      canceller = saveCanceller;
      try
      {
        map.save(this,filename,saveCanceller);

        // A cancelled save returns normally, so the flag is checked to tell a cancel from a
        // finished save. onDestroy may have cleared the field by now, so the save's own flag is
        // read.
        if(saveCanceller.isCancelled())
        {
          Intent cancelled_intent = new Intent();
          cancelled_intent.setAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.CANCELLED");
          cancelled_intent.addCategory(Intent.CATEGORY_DEFAULT);
          if(intent != null)
            cancelled_intent.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(cancelled_intent);
        }
        else
        {
          Intent done_intent = new Intent();
          done_intent.setAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.SAVED");
          done_intent.addCategory(Intent.CATEGORY_DEFAULT);
          if(intent != null)
            done_intent.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(done_intent);
        }
      }
      catch(IOException e)
      {
        // A failed write replies ERROR whether or not a cancel arrived during it.
        e.printStackTrace();
        Intent bad_intent = new Intent();
        bad_intent.setAction("com.eldevan.popsunda.AudioCacheSaver.broadcast.ERROR");
        bad_intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null)
          bad_intent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bad_intent);
      }
    }

    // Drops the foreground state taken in onStartCommand once the request is finished, so the
    // notification does not outlive the work.
    if(foreground)
    {
      stopForeground(true);
      foreground = false;
    }
  }

  /**
   * Runs on the main thread for each start request, before super.onStartCommand queues the intent,
   * which is how a CANCEL reaches a save already running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent,int flags,int startId)
  {
    if(intent != null)
    {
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

      String action = intent.getAction();
      if(action != null &&
         action.equals("com.eldevan.popsunda.AudioCacheSaver.action.CANCEL"))
      {
        // Flags the save in progress, if any, then drops the notification and asks the service to
        // stop.
        if(canceller != null)
          canceller.cancel();
        stopForeground(true);
        foreground = false;
        stopSelf();
      }
    }
    return(super.onStartCommand(intent,flags,startId));
  }
}
