/*
 * Handles confirming deletion of the message at a stored list position. It shows a loading
 * indicator and sends a delete packet keyed by the message's sequence. It then turns the local
 * message into a deleted placeholder in place, without removing it from the list. Finally it asks
 * the activity to delete the message on the server and clears the selection and any action mode.
 */
package com.ralvono.activity;

import android.content.DialogInterface;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.connection.PacketSender;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;

class DeleteMessageListener implements DialogInterface.OnClickListener {
    final ChatActivity activity;
    final int position;

    DeleteMessageListener(ChatActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.showProgressResId(R.string.azstack_loading);
        IMMessage msg = this.activity.messages.get(this.position);
        // The message's sequence is the id used both in the packet and in the server delete call
        // below.
        int serverId = msg.sequence;

        Packet del = new Packet(PacketType.DELETE_MESSAGE);
        del.put("to", Integer.valueOf(this.activity.userId));
        del.put("id", Integer.valueOf(serverId));
        del.put("chatId", Integer.valueOf(this.activity.userId));
        del.put("type", Integer.valueOf(ConversationListSyncHandler.toLegacyType(1)));
        PacketSender.getInstance().send(del);

        msg.type = 1;
        msg.duration = -2;
        msg.content = this.activity.getString(R.string.azstack_msg_deleted_text);

        this.activity.messageList.setTranscriptMode(1);

        ChatActivity.deleteMessageOnServer(this.activity, serverId, this.activity.userId);
        this.activity.messageAdapter.clearSelection();
        // Action mode may already be gone, so it is finished and cleared only when it exists.
        if (this.activity.actionMode != null) {
            this.activity.actionMode.finish();
            ChatActivity.clearActionMode(this.activity);
        }
    }
}
