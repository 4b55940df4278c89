/*
 * Reloads group info only when the broadcast's groupId equals this chat's userId. A missing
 * groupId defaults to -1.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$18 extends BroadcastReceiver
{

    ChatGroupActivity$18(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getIntExtra("groupId", -1) == activity.userId)
            activity.loadGroupInfo();
    }

    final ChatGroupActivity activity;
}
