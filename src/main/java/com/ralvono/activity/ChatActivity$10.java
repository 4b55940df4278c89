/*
 * Broadcast receiver that applies a send result to the activity's in-memory message list. It finds
 * the first message matching both the intent's message id and user id as receiver, sets its
 * status, and copies created time, server id and room id from an attached message when one is
 * present. It then hands the whole list back to the adapter, may play the send sound, and shows a
 * toast for some negative result codes.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.util.AppState;
import com.ralvono.util.ChatUtils;
import com.ralvono.database.model.IMMessage;

class ChatActivity$10 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$10(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        // With the extras absent, result is 1 and state is 3; the ids default to -1, so a missing
        // id only matches a message whose id really is -1.
        int result = intent.getIntExtra("result_code", 1);
        int messageId = intent.getIntExtra("message_id", -1);
        int userId = intent.getIntExtra("userId", -1);
        int msgStatus = intent.getIntExtra("state", 3);
        IMMessage message;
        if (this.activity.messages != null) {
            if (this.activity.messages.size() > 0) {
                for (int i = 0; i < this.activity.messages.size(); i++) {
                    message = (IMMessage) this.activity.messages.get(i);
                    // Both ids must match, and null entries are skipped; only the first match is
                    // changed because of the break below.
                    if (message != null && message.msgId == messageId && message.receiverId == userId) {
                        message.status = msgStatus;
                        IMMessage newMessage = (IMMessage) intent.getParcelableExtra("message");
                        if (newMessage != null) {
                            message.created = newMessage.created;
                            message.serverId = newMessage.serverId;
                            message.roomId = newMessage.roomId;
                        }
                        break;
                    }
                }
            }
        }
        // The refresh runs even when nothing matched; transcript mode 1 is normal mode, which
        // keeps the list pinned to the bottom only if it was already scrolled there.
        if (this.activity.messageList != null && this.activity.messageAdapter != null) {
            this.activity.messageList.setTranscriptMode(1);
            this.activity.messageAdapter.setMessages(this.activity.messages);
        }
        // The sound plays only for status 2, when the sent-message-sound preference is on (default
        // true) and the ringer mode is 2, normal.
        if (msgStatus == 2 && AppState.prefs.getBoolean("com.azstack.sent_msg_sound", true) && this.activity.audioManager.getRingerMode() == 2) {
            AppState.soundPoolEffects.play(AppState.soundIdSend, 1.0f, 1.0f, 0, 0, 1.0f);
        }
        // Codes -1 to -4 each pick a toast, with -2 and -3 inserting the contact's full name; any
        // other code, including the default 1, shows nothing.
        if (result == -1) {
            ChatUtils.showCenteredToast(context, this.activity.getString(R.string.azstack_user_not_exists));
        } else if (result == -2) {
            ChatUtils.showCenteredToast(context, this.activity.getString(R.string.azstack_friend_message_only, new Object[]{this.activity.fullName}));
        } else if (result == -3) {
            ChatUtils.showCenteredToast(context, this.activity.getString(R.string.azstack_msg_blocked, new Object[]{this.activity.fullName}));
        } else if (result == -4) {
            ChatUtils.showCenteredToast(context, this.activity.getString(R.string.azstack_msg_send_error));
        }
    }
}
