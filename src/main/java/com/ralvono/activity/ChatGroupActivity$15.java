/*
 * Reloads the sticker set through activity.loadStickers on every broadcast, without reading the
 * intent.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$15 extends BroadcastReceiver
{

    ChatGroupActivity$15(ChatGroupActivity chatgroupactivity)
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
