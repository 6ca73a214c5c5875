package com.eldevan.popsunda;

/**
 * What the player asks of the audio cache through its binder.
 */
public interface AudioCacheApi {

  void switchCache(String key);

  CacheItem getItem(String uri);

  String getItemPath(String uri);

  /**
   * False when the request is refused; the player then shows its network-disabled toast.
   */
  boolean enqueueDownload(String uri);

  void cancelDownload(String fromUri);

  boolean deleteItem(String fromUri);
}
