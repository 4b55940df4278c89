/*
 * Selects a fixed row in the message list. LoadOlderMessagesRunnable posts it with the number of
 * rows it fetched and reaches the activity through its listener.
 */
package com.ralvono.activity;

class ScrollToPositionRunnable implements Runnable {
  final LoadOlderMessagesRunnable parent;
  final int position;

  ScrollToPositionRunnable(LoadOlderMessagesRunnable parent, int position) {
    this.parent = parent;
    this.position = position;
  }

  @Override
  public void run() { // scroll to end of older messages
    parent.listener.activity.messageListView.setSelection(position);
  }
}
