/*
 * Reloads group info and then the member list on every broadcast, whichever group the intent
 * names.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$24 extends BroadcastReceiver
{

    ChatGroupActivity$24(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.loadGroupInfo();
        activity.loadGroupUsers();
    }

    final ChatGroupActivity activity;
}
