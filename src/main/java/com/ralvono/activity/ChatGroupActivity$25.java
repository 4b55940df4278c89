/*
 * Stores a download result on the first message whose sequence equals msgId. The downloaded extra
 * (default 0) is written into sendStatus and the adapter receives the list again; with no match,
 * it returns without redrawing.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity$25 extends BroadcastReceiver
{

    ChatGroupActivity$25(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            int i = intent.getIntExtra("msgId", -1);
            int j = intent.getIntExtra("downloaded", 0);
            Iterator iterator = activity.messages.iterator();
            IMMessage immessage;
            do
            {
                if (!iterator.hasNext())
                    return;
                immessage = (IMMessage)iterator.next();
            } while (immessage.sequence != i);
            immessage.sendStatus = j;
            activity.adapter.setMessages(activity.messages);
            return;
        }
        catch (Exception exception)
        {
            // Exceptions, for example from a null message list or adapter, are printed and
            // otherwise ignored.
            exception.printStackTrace();
        }
    }

    final ChatGroupActivity activity;
}
