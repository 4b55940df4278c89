/*
 * Handles a join-group result and dismisses the progress dialog before anything else. When groupId
 * matches userId, r of 0 refreshes all messages, group info and members, and any other r shows a
 * failure toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.util.AzStackUtils;

class ChatGroupActivity$31 extends BroadcastReceiver
{

    ChatGroupActivity$31(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.dismissProgressDialog();
        int i = intent.getIntExtra("groupId", 0);
        int j = intent.getIntExtra("r", 0);
        // Results for another group only close the dialog.
        if (i == activity.userId)
        {
            if (j == 0)
            {
                activity.updateAllMessages(true);
                activity.loadGroupInfo();
                activity.loadGroupUsers();
            } else
            {
                AzStackUtils.showCenteredToast(activity.getBaseContext(), activity.getString(R.string.azstack_join_group_fail));
            }
        }
    }

    final ChatGroupActivity activity;
}
