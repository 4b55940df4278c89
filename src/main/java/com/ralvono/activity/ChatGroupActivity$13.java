/*
 * Records a group delivery report on the message whose sequence equals message_id and whose
 * receiverId equals userId. That message gets duration 3 and height set to the groupNumDilivery
 * count (default 0), and then the adapter is refreshed.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatGroupActivity$13 extends BroadcastReceiver
{

    ChatGroupActivity$13(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("message_id", -1);
        int j = intent.getIntExtra("userId", -1);
        int k = intent.getIntExtra("groupNumDilivery", 0);
        if (activity.messages != null && activity.messages.size() > 0)
        {
            int l = 0;
            do
            {
                if (l >= activity.messages.size())
                    break;
                IMMessage immessage = (IMMessage)activity.messages.get(l);
                // Only the first match is updated. A report for an unknown id changes nothing but
                // still triggers the refresh below.
                if (immessage != null && immessage.sequence == i && immessage.receiverId == j)
                {
                    immessage.duration = 3;
                    immessage.height = k;
                    break;
                }
                l++;
            } while (true);
        }
        if (activity.messageListView != null && activity.adapter != null)
        {
            activity.messageListView.setTranscriptMode(1);
            activity.adapter.setMessages(activity.messages);
        }
    }

    final ChatGroupActivity activity;
}
