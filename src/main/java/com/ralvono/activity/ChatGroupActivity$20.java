/*
 * Updates the connection banner after a broadcast. It shows the waiting text when the device is
 * offline or roaming, the connecting text when online but not authenticated, and hides the banner
 * otherwise.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.AzStackUtils;

class ChatGroupActivity$20 extends BroadcastReceiver
{

    ChatGroupActivity$20(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The checks run in this order, so a device without network shows the waiting text
        // whatever the client's authentication state.
        if (!AzStackUtils.isOnlineNotRoaming(context))
        {
            if (activity.noConnectionView != null && activity.connectView != null)
            {
                activity.noConnectionView.setText(R.string.azstack_waiting_for_network);
                // Here 0 is View.VISIBLE, while 8 (View.GONE) in the last branch hides the banner.
                // Both views must exist before the text is set.
                activity.connectView.setVisibility(0);
            }
        } else
        if (!VStackClient.getInstance().isAuthenticated())
        {
            if (activity.noConnectionView != null && activity.connectView != null)
            {
                activity.noConnectionView.setText(R.string.azstack_connecting);
                activity.connectView.setVisibility(0);
            }
        } else
        if (activity.connectView != null)
        {
            activity.connectView.setVisibility(8);
            return;
        }
    }

    final ChatGroupActivity activity;
}
