package com.eldevan.popsunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, then reports whether it is
 * gone on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleted(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already missing counts as deleted. The result is true only if every path is
      // gone, and true when no paths are given.
      deleted &= file.delete() || !file.exists();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    if (callback != null) callback.onDeleted(result);
  }
}
