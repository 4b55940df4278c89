/*
 * Hides the activity's connection banner. ConnectedReceiver posts it with a delay, and it reaches
 * the activity through that receiver.
 */
package com.ralvono.activity;

import android.view.View;

class HideConnectViewRunnable implements Runnable {
  final ConnectedReceiver parent;

  HideConnectViewRunnable(ConnectedReceiver connectedReceiver) {
    this.parent = connectedReceiver;
  }

  @Override
  public void run() {
    parent.activity.connectView.setVisibility(View.GONE);
  }
}
