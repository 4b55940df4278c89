/*
 * Passes the im_message extra of each broadcast to activity.updateMessage, leaving all matching
 * and redrawing to that method.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.IMMessage;

class ChatGroupActivity$14 extends BroadcastReceiver
{

    ChatGroupActivity$14(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.updateMessage((IMMessage)intent.getParcelableExtra("im_message"));
    }

    final ChatGroupActivity activity;
}
