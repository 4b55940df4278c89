/*
 * Confirm callback for deleting one group message. It tells the server to cancel the message, then
 * rewrites the local copy in place as a deleted-message placeholder and refreshes the list. The
 * position is fixed when the callback is built, so the messages list must still hold the intended
 * message at that index when the user confirms. The message's sequence number identifies it both
 * in the outgoing packet and in the follow-up ChatGroupActivity.access$7700 call.
 */
package com.ralvono.activity;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.view.dialog.MessageDialog;

class ChatGroupActivity$42
  implements MessageDialog.ClickCallback
{
  final ChatGroupActivity activity;
  final int position;

  ChatGroupActivity$42(ChatGroupActivity activity, int position)
  {
    this.activity = activity;
    this.position = position;
  }

  @Override
  public final void onConfirm()
  {
    this.activity.showProgressResId(R.string.azstack_loading);
    IMMessage message = (IMMessage)this.activity.messages.get(this.position);
    int sequence = message.sequence;
    // The activity's userId fills both the group and chatId fields, and the type field carries the
    // legacy form of conversation type 3.
    Packet packet = new Packet(PacketType.CHAT_GROUP_CANCEL_MESSAGE);
    packet.put("group", (Object)Integer.valueOf(this.activity.userId));
    packet.put("msgId", (Object)Integer.valueOf(sequence));
    packet.put("chatId", (Object)Integer.valueOf(this.activity.userId));
    packet.put("type", (Object)Integer.valueOf(ConversationListSyncHandler.toLegacyType(3)));
    PacketSender.getInstance().send(packet);
    // The message object is edited rather than removed, so the list size stays the same and the
    // same row now shows the deleted-text placeholder.
    message.type = 1;
    message.duration = -2;
    message.content = this.activity.getString(R.string.azstack_msg_deleted_text);
    // Transcript mode 1 is TRANSCRIPT_MODE_NORMAL, which scrolls to the bottom on a data change
    // only when the list is already at the bottom.
    this.activity.messageListView.setTranscriptMode(1);
    this.activity.messageAdapter.setData(this.activity.messages);
    if (this.activity.messages.size() > 0)
      this.activity.noMessagesView.setVisibility(8);
    else
      this.activity.noMessagesView.setVisibility(0);
    ChatGroupActivity.access$7700(this.activity, sequence, this.activity.userId);
    this.activity.messageAdapter.refresh();
    // If a selection action mode is open, it is closed and ChatGroupActivity.access$6900 runs
    // after it.
    if (this.activity.actionMode != null)
    {
      this.activity.actionMode.finish();
      ChatGroupActivity.access$6900(this.activity);
    }
  }
}
