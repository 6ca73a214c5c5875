/*
 * Each intent without an action is one download on the worker thread; intents with an action never
 * download, and CANCEL is caught in onStartCommand. A download can be cancelled in two ways:
 * through cancelTimes, keyed by URI and compared with the request's timestamp, and through the
 * CancelFlag of the running download, which onDestroy trips. Every broadcast repeats the request's
 * URI, path and cache file name so that receivers can match it to their request.
 */
package com.eldevan.popsunda;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on the IntentService worker thread and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts. CANCEL names a URI; it stops
 * that download, running or queued, and deletes its partial file.
 */
public class FileDownloader extends IntentService
{
  private static final String PREFIX = "com.eldevan.popsunda.FileDownloader.";
  private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  /**
   * Progress is sent no sooner than this many milliseconds after the last report, unless the count
   * reaches the content length.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /** URIs to cancel, with the time of the cancel request. */
  private final Map<String,Long> cancelTimes = new ConcurrentHashMap<String,Long>();
  /**
   * The flag of the running download, or null between downloads; it is volatile because onDestroy
   * reads it on the main thread.
   */
  private volatile Cancellable canceller;
  private LocalBroadcastManager broadcastManager;

  public FileDownloader()
  {
    super("FileDownloader");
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
    if(canceller != null)
      canceller.cancel();
    super.onDestroy();
  }

  private void broadcast(String name,Intent request,Intent extras)
  {
    Intent intent = new Intent();
    intent.setAction(PREFIX + "broadcast." + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if(extras != null)
      intent.putExtras(extras);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI,
                    request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    intent.putExtra(AudioCacheService.EXTRA_TO_PATH,
                    request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                    request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(Intent request,String message)
  {
    Intent extras = new Intent();
    extras.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,message);
    broadcast("ERROR",request,extras);
  }

  /**
   * A cancel stops only requests that are not newer than it. A cancel at time 100 stops requests
   * stamped 100 or 90, but not one stamped 120 that was queued afterwards.
   */
  private boolean isCancelled(String fromUri,long timestamp)
  {
    Long cancelTime = cancelTimes.get(fromUri);
    return cancelTime != null && cancelTime >= timestamp;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Intents with any action, CANCEL included, were already handled by onStartCommand and start
    // no download here.
    if(intent == null || intent.getAction() != null)
      return;
    String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    // A request with no timestamp counts as 0, so any recorded cancel for its URI stops it.
    long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP,0);
    if(fromUri == null || toPath == null)
    {
      broadcastError(intent,"");
      return;
    }
    // This check runs before connecting, so a queued download that was cancelled never opens a
    // connection.
    if(isCancelled(fromUri,timestamp))
    {
      broadcast("CANCELLED",intent,null);
      return;
    }
    Cancellable flag = new CancelFlag();
    canceller = flag;
    File file = new File(toPath);
    try
    {
      URLConnection connection = new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
      if(accept != null)
        connection.setRequestProperty("Accept",accept);
      if(connection instanceof HttpURLConnection)
      {
        HttpURLConnection http = (HttpURLConnection) connection;
        // getResponseCode sends the request. Codes of 400 and above are reported without creating
        // the file, because the file is opened only later.
        if(http.getResponseCode() >= 400)
        {
          broadcastError(intent,"HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
          return;
        }
      }
      String type = connection.getContentType();
      ArrayList<String> unacceptable = intent.getStringArrayListExtra
        (AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
      // Only the media type before any parameters is compared, and it is lowercased, so
      // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
      if(type != null && unacceptable != null &&
         unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
      {
        broadcastError(intent,getString(R.string.unacceptable_content_type,type));
        return;
      }
      broadcast("DOWNLOADING",intent,null);
      // getContentLength gives -1 when the length is unknown, so done == total never matches and
      // only the timer sends progress.
      long total = connection.getContentLength();
      long done = 0;
      long lastProgress = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try
      {
        byte[] buffer = new byte[16384];
        for(int n; (n = in.read(buffer)) > 0; )
        {
          // Cancellation is checked once per buffer of up to 16384 bytes, before that buffer is
          // written.
          if(flag.isCancelled() || isCancelled(fromUri,timestamp))
          {
            // Setting the flag also covers a cancel seen only through cancelTimes, so the check
            // after the loop handles both kinds.
            flag.cancel();
            break;
          }
          out.write(buffer,0,n);
          done += n;
          long now = System.currentTimeMillis();
          if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total)
          {
            lastProgress = now;
            Intent progress = new Intent();
            progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES,done);
            progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES,total);
            broadcast("PROGRESS",intent,progress);
          }
        }
      }
      finally
      {
        out.close();
        in.close();
      }
      if(flag.isCancelled())
      {
        file.delete();
        broadcast("CANCELLED",intent,null);
      }
      else
        broadcast("DOWNLOADED",intent,intent);
    }
    catch(IOException e)
    {
      // Any I/O failure, from connecting through closing the streams, deletes whatever was written
      // and reports the exception text.
      file.delete();
      broadcastError(intent,e.toString());
    }
    finally
    {
      // The flag is cleared whether the download finished, failed or was cancelled, so onDestroy
      // has nothing to cancel between downloads.
      canceller = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId)
  {
    // CANCEL is handled here on the main thread, while the worker thread is busy downloading.
    if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      if(fromUri != null)
      {
        // The cancel time is the request's timestamp, or the current time if it has none. A later
        // cancel of the same URI replaces the earlier one.
        cancelTimes.put(fromUri,intent.getLongExtra
                        (AudioCacheService.EXTRA_TIMESTAMP,System.currentTimeMillis()));
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent then skips it because it carries an
    // action.
    return(super.onStartCommand(intent,flags,startId));
  }
}
