/*
 * Handles confirmation of deleting the message at a fixed index in a group chat. It sends a cancel
 * packet to the server, rewrites the local message as a deleted placeholder, refreshes the list,
 * and closes the selection action mode. The activity's userId is sent as both the group and the
 * chat id.
 */
package com.ralvono.activity;

import android.view.View;
import android.widget.AbsListView;

import com.ralvono.R;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.database.model.IMMessage;
import com.ralvono.view.dialog.MessageDialog;

class DeleteMessageCallback implements MessageDialog.ClickCallback {
  final ChatBroadcastActivity activity;
  final int index;

  DeleteMessageCallback(ChatBroadcastActivity activity, int index) {
    this.activity = activity;
    this.index = index;
  }

  @Override
  public final void onClick2() {
    activity.showProgressDialog(R.string.azstack_loading);
    // index must still point into activity.messages when the dialog is confirmed, or get throws.
    IMMessage message = activity.messages.get(index);
    int msgId = message.sequence;

    Packet packet = new Packet(PacketType.CHAT_GROUP_CANCEL_MESSAGE);
    packet.put("group", activity.userId);
    packet.put("msgId", msgId);
    packet.put("chatId", activity.userId);
    packet.put("type", ConversationListSyncHandler.toLegacyType(4));

    PacketSender.getInstance().send(packet);

    // The message stays in the list with type 1, duration -2 and the deleted text, so its row
    // shows a placeholder instead of disappearing.
    message.type = 1;
    message.duration = -2;
    message.content = activity.getString(R.string.azstack_msg_deleted_text);
    // Normal transcript mode only scrolls to the bottom on refresh if the last row is already
    // visible, so the list does not jump.
    activity.messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
    activity.messageAdapter.setMessages(activity.messages);

    if (activity.messages.size() > 0) {
      activity.noMessagesView.setVisibility(View.GONE);
    } else {
      activity.noMessagesView.setVisibility(View.VISIBLE);
    }
    activity.deleteMessageOnServer(msgId, activity.userId);
    activity.messageAdapter.clearSelection();
    // onMessageDeleteComplete runs only when an action mode was open.
    if (activity.actionMode != null) {
      activity.actionMode.finish();
      activity.onMessageDeleteComplete();
    }
  }
}
