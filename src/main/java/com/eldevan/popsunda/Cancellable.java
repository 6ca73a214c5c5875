package com.eldevan.popsunda;

/**
 * Lets a running save or load be stopped from another thread.
 */
public interface Cancellable {

  void cancel();

  /**
   * Polled by the running work to decide whether to stop.
   */
  boolean isCancelled();
}
