package com.eldevan.popsunda;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map named by the FILENAME extra on the IntentService worker thread, registers it
 * with AudioCacheService under that name and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as
 * a local broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
  /**
   * The flag of the load now running, kept so onDestroy can cancel it from the main thread.
   */
  private Cancellable canceller;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Lets a load still running on the worker thread stop when the service is destroyed.
    if(canceller != null)
    {
      canceller.cancel();
      canceller = null;
    }
    super.onDestroy();
  }

  private void sendBroadcast(String result,Intent intent)
  {
    Intent result_intent = new Intent();
    // The result name becomes the action suffix, e.g.
    // "com.eldevan.popsunda.AudioCacheLoader.broadcast.LOADED".
    result_intent.setAction("com.eldevan.popsunda.AudioCacheLoader.broadcast." + result);
    result_intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The request's extras travel with the result, so a receiver can tell which file it concerns.
    if(intent.getExtras() != null)
      result_intent.putExtras(intent.getExtras());
    broadcastManager.sendBroadcast(result_intent);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent == null)
      return;
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // A missing or empty name never reaches the file system.
    if(filename == null || filename.length() <= 0)
    {
      sendBroadcast("ERROR",intent);
      return;
    }
    AudioCacheMap map = new AudioCacheMap();
    Cancellable flag = new CancelFlag();
    // Stored before the load starts, so onDestroy can stop it mid-way.
    canceller = flag;
    try
    {
      map.load(this,filename,flag);
      // A cancelled map may be partly filled, so it is never registered.
      if(flag.isCancelled())
        sendBroadcast("CANCELLED",intent);
      else
      {
        AudioCacheService.registerCache(filename,map);
        sendBroadcast("LOADED",intent);
      }
    }
    catch(FileNotFoundException e)
    {
      // FileNotFoundException is an IOException, so it must be caught first to get its own result.
      sendBroadcast("FILE_NOT_FOUND",intent);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      sendBroadcast("ERROR",intent);
    }
  }
}
