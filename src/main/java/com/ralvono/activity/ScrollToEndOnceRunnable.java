package com.ralvono.activity;

/**
 * There is no constructor; activity must be assigned before this runs.
 */
class ScrollToEndOnceRunnable implements Runnable {
  ChatBroadcastActivity activity;

  @Override
  public void run() { // scroll to the end of chat message
    activity.messageListView.setSelection(activity.messageListView.getCount());
  }
}
