/*
 * Removes the first message whose sequence equals msgId (default -1) through
 * activity.removeMessage, passing sendDelete (default true) along. When nothing matches, the list
 * is left untouched.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

import java.util.Iterator;

class ChatGroupActivity$23 extends BroadcastReceiver
{

    ChatGroupActivity$23(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            int i = intent.getIntExtra("msgId", -1);
            boolean flag = intent.getBooleanExtra("sendDelete", true);
            Iterator iterator = activity.messages.iterator();
            IMMessage immessage;
            do
            {
                if (!iterator.hasNext())
                    return;
                immessage = (IMMessage)iterator.next();
            } while (immessage.sequence != i);
            // indexOf finds the first element equal to the match, and that index is what
            // removeMessage receives.
            activity.removeMessage(activity.messages.indexOf(immessage), flag);
            return;
        }
        catch (Exception exception)
        {
            // Any exception, such as one from a null message list, is printed and swallowed, so
            // the screen stays as it was.
            exception.printStackTrace();
        }
    }

    final ChatGroupActivity activity;
}
