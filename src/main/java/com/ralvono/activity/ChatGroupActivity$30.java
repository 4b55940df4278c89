/*
 * Dismisses the loading dialog if one exists, printing and ignoring any exception from dismiss. It
 * then reloads group info and members, even when the dismiss failed.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ChatGroupActivity$30 extends BroadcastReceiver
{

    ChatGroupActivity$30(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (activity.loadingDialog != null)
                activity.loadingDialog.dismiss();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        activity.loadGroupInfo();
        activity.loadGroupUsers();
    }

    final ChatGroupActivity activity;
}
