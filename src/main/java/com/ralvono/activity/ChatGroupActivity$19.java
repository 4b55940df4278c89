/*
 * Receiver with an empty onReceive: it keeps a reference to the activity but does nothing when a
 * broadcast arrives.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$19 extends BroadcastReceiver
{

    ChatGroupActivity$19(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }

    final ChatGroupActivity activity;
}
