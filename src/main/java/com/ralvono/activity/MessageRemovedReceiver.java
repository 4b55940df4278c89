/*
 * Removes a message when a broadcast names its sequence in "msgId". The "sendDelete" flag, which
 * defaults to true, is passed to the activity's removeMessage.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class MessageRemovedReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  MessageRemovedReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      int msgId = intent.getIntExtra("msgId", -1);
      boolean sendDelete = intent.getBooleanExtra("sendDelete", true);
      for (IMMessage message : activity.messages) {
        if (message.sequence == msgId) {
          // The loop breaks right after the call, so iteration does not continue over a list that
          // removeMessage may change; exceptions are caught and printed.
          activity.removeMessage(activity.messages.indexOf(message), sendDelete);
          break;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
