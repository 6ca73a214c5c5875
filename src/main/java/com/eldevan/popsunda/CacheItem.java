package com.eldevan.popsunda;

/**
 * One entry of an audio cache map: where the file goes, whether it is there, its size and the
 * state of its download.
 */
public class CacheItem {

  public enum Status {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  public String path = "";
  public boolean cached;
  public int size;
  public Status status = Status.READY;

  /**
   * A new item on each call: empty path, not cached, size 0, READY.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
