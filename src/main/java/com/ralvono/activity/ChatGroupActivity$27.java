/*
 * When the device is online, not roaming and authenticated, shows the connected text in the
 * banner. It then hides the banner after 1000 ms through a delayed post on the banner view.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.util.AzStackUtils;

class ChatGroupActivity$27 extends BroadcastReceiver
{

    ChatGroupActivity$27(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // If either check fails, the banner keeps whatever text and visibility it already had.
        if (AzStackUtils.isOnlineNotRoaming(activity.getBaseContext()) && VStackClient.getInstance().isAuthenticated())
        {
            activity.noConnectionView.setText(R.string.azstack_connected);
            // hide the connection bar shortly after showing the connected state
            activity.connectView.postDelayed(new Runnable() {

                @Override
                public void run()
                {
                    activity.connectView.setVisibility(8);
                }
            }, 1000L);
        }
    }

    final ChatGroupActivity activity;
}
