/*
 * Records download progress for one message. It finds the message whose sequence matches the
 * "msgId" extra, stores the "downloaded" value in its sendStatus, and refreshes the adapter.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class DownloadProgressReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  DownloadProgressReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      // msgId defaults to -1; if no message has that sequence, nothing changes.
      int msgId = intent.getIntExtra("msgId", -1);
      int downloaded = intent.getIntExtra("downloaded", 0);
      for (IMMessage message : activity.messages) {
        if (message.sequence == msgId) {
          message.sendStatus = downloaded;
          activity.messageAdapter.setMessages(activity.messages);
          // Only the first matching message is updated.
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
