/*
 * Calls activity.loadStickers for each broadcast, the same as the receiver above; the intent's
 * extras are not read.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$16 extends BroadcastReceiver
{

    ChatGroupActivity$16(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.loadStickers();
    }

    final ChatGroupActivity activity;
}
