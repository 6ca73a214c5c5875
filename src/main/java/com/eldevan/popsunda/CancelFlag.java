package com.eldevan.popsunda;

/**
 * A Cancellable that only records the request; the work polls it between steps.
 */
public class CancelFlag implements Cancellable {

  /**
   * Volatile so that a cancel from another thread is seen by the polling thread.
   */
  private volatile boolean cancelled;

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }
}
