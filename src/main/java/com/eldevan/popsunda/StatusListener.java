package com.eldevan.popsunda;

/**
 * Told of every status change of a cache item; fileName is the item's key.
 */
public interface StatusListener {

  void onStatusChanged(String fileName, CacheItem.Status status);
}
