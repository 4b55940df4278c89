/*
 * Shows the updating text as the subtitle and sets subtitleSuppressed, which MessagesSyncReceiver
 * clears before showing the member count.
 */
package com.ralvono.activity;

import com.ralvono.R;

class UpdatingTask implements Runnable {
  final ChatBroadcastActivity activity;

  UpdatingTask(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.showSubtitle(activity.getString(R.string.azstack_updating));
    activity.subtitleSuppressed = true;
  }
}
