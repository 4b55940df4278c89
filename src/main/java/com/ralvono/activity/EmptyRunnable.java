/*
 * Runnable whose run method does nothing.
 */
package com.ralvono.activity;

class EmptyRunnable implements Runnable {
  @Override
  public void run() {
  }
}
