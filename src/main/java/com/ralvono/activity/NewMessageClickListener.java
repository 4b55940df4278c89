/*
 * Tapping the new-message indicator hides it and posts a ScrollToBottomRunnable to the activity
 * handler, to run 200 ms later.
 */
package com.ralvono.activity;

import android.view.View;

class NewMessageClickListener implements View.OnClickListener {
  final ChatBroadcastActivity activity;

  NewMessageClickListener(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  public void onClick(View v) {
    activity.newMessageView.setVisibility(View.GONE);
    activity.handler.postDelayed(new ScrollToBottomRunnable(this), 200);
  }
}
