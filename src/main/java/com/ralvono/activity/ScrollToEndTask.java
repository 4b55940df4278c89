/*
 * Moves the message list to its end by selecting the index equal to its item count.
 */
package com.ralvono.activity;

class ScrollToEndTask implements Runnable {
  final ChatBroadcastActivity activity;

  ScrollToEndTask(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() { // scroll to the end of messages
    activity.messageListView.setSelection(activity.messageListView.getCount());
  }
}
