/*
 * Reloads the whole chat (messages, group info, members and the message list) and then dismisses
 * the progress dialog. When finish_chat is 1 it also leaves the screen, but only after the reload.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$22 extends BroadcastReceiver
{

    ChatGroupActivity$22(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.updateAllMessages(false);
        activity.loadGroupInfo();
        activity.loadGroupUsers();
        activity.loadMessages(false);
        activity.dismissProgressDialog();
        if (intent.getIntExtra("finish_chat", -1) == 1)
            activity.onBackPressed();
    }

    final ChatGroupActivity activity;
}
