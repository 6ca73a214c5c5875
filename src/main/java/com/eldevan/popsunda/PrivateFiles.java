package com.eldevan.popsunda;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and replaces the app's private files as UTF-8 text, for the cache maps and playlists.
 */
final class PrivateFiles {

  private PrivateFiles() {
  }

  /**
   * A missing file throws FileNotFoundException.
   */
  static String read(Context context, String name) throws IOException {
    InputStream in = context.openFileInput(name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
    } finally {
      in.close();
    }
    // Decoded only after the whole file is read, so a multi-byte character split across buffers
    // stays whole.
    return bytes.toString("UTF-8");
  }

  /**
   * Writes the text to a temporary file first, so a failure, or a cancel before the temporary
   * file replaces the old one, leaves the old file as it was.
   */
  static void write(Context context, String name, String text, Cancellable canceller)
          throws IOException {
    File file = context.getFileStreamPath(name);
    File temp = new File(file.getPath() + ".tmp");
    try {
      FileOutputStream out = new FileOutputStream(temp);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      // A cancel before this point leaves the old file and returns without an error.
      if ((canceller == null || !canceller.isCancelled()) && !temp.renameTo(file)) {
        throw new IOException("Unable to write " + file);
      }
    } finally {
      // Runs on every path. After a rename the temporary file is already gone; after a cancel or
      // failure it is removed here.
      temp.delete();
    }
  }
}
