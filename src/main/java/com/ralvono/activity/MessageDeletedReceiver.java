/*
 * Marks a message as deleted when a broadcast reports it. The first message matching both the
 * "message_id" sequence and the "userId" sender becomes a type-2 placeholder with the deleted
 * text. The list is redrawn only if its views exist.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

class MessageDeletedReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  MessageDeletedReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int sequence = intent.getIntExtra("message_id", 0);
    int senderId = intent.getIntExtra("userId", 0);
    if (activity.messages != null) {
      for (int i = 0; i < activity.messages.size(); i++) {
        IMMessage message = activity.messages.get(i);
        // Sequence and sender must both match; missing extras default to 0.
        if (message.sequence == sequence && message.senderId == senderId) {
          message.type = 2;
          message.duration = -2;
          message.content = activity.getString(R.string.azstack_msg_deleted_text);
          if (activity.messageListView != null && activity.messageAdapter != null) {
            // Normal transcript mode keeps the redraw from forcing a scroll to the bottom unless
            // the last row is visible.
            activity.messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            activity.messageAdapter.setMessages(activity.messages);
          }
          break;
        }
      }
    }
  }
}
