/*
 * Selects the row at position; both fields must be set before run.
 */
package com.ralvono.activity;

class SetSelectionRunnable implements Runnable {
  int position;
  ChatBroadcastActivity activity;

  @Override
  public void run() {
    activity.messageListView.setSelection(position);
  }
}
