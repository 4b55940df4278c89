/*
 * Redraws the list by handing the current messages to the adapter. Until the adapter exists, the
 * broadcast is ignored.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$26 extends BroadcastReceiver
{

    ChatGroupActivity$26(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (activity.adapter != null)
            activity.adapter.setMessages(activity.messages);
    }

    final ChatGroupActivity activity;
}
