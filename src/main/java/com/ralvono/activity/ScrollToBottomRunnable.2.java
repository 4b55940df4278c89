package com.ralvono.activity;

/**
 * Selects position getCount(), one past the last index, to reach the bottom.
 */
class ScrollToBottomRunnable implements Runnable {
  final NewMessageClickListener parent;

  ScrollToBottomRunnable(NewMessageClickListener parent) {
    this.parent = parent;
  }

  @Override
  public void run() { // scroll to end for new message
    parent.activity.messageListView.setSelection(parent.activity.messageListView.getCount());
  }
}
