/*
 * Turns a message into a deletion placeholder. The first message whose sequence and senderId match
 * message_id and userId (both default 0) gets type 2, duration -2 and the deleted-message text as
 * content.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.database.model.IMMessage;

class ChatGroupActivity$17 extends BroadcastReceiver
{

    ChatGroupActivity$17(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("message_id", 0);
        int j = intent.getIntExtra("userId", 0);
        if (activity.messages == null)
            return;
        for (int k = 0; k < activity.messages.size(); k++)
        {
            IMMessage immessage = (IMMessage)activity.messages.get(k);
            // Matching uses senderId, not receiverId. The list is redrawn only when a message
            // actually changed, and the method returns after the first hit.
            if (immessage.sequence == i && immessage.senderId == j)
            {
                immessage.type = 2;
                immessage.duration = -2;
                immessage.content = activity.getString(R.string.azstack_msg_deleted_text);
                if (activity.messageListView != null && activity.adapter != null)
                {
                    activity.messageListView.setTranscriptMode(1);
                    activity.adapter.setMessages(activity.messages);
                }
                return;
            }
        }
    }

    final ChatGroupActivity activity;
}
