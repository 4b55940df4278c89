/*
 * Reports the result of a favorite toggle. The progress dialog is dismissed first; r equal to 0
 * counts as success and any other r shows a failure toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

class ChatGroupActivity$28 extends BroadcastReceiver
{

    ChatGroupActivity$28(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        activity.dismissProgressDialog();
        if (intent.getIntExtra("r", -1) == 0)
        {
            int i = intent.getIntExtra("chatId", 0);
            int j = intent.getIntExtra("type", 0);
            // A success changes the UI only when chatId matches this chat and type is 3. A success
            // for another chat just closes the dialog.
            if (i == activity.userId && j == 3)
                if (intent.getIntExtra("addOrRemove", 0) == 1)
                {
                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_add_favorite_successfull));
                    activity.favoriteMenuItem.setTitle(R.string.azstack_remove_favorite_chat);
                } else
                {
                    AzStackUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_remove_favorite_successfull));
                    activity.favoriteMenuItem.setTitle(R.string.azstack_add_favorite_chat);
                }
        } else
        {
            AzStackUtils.showCenteredToast(AppState.appContext, activity.getString(R.string.azstack_favorite_fail));
        }
    }

    final ChatGroupActivity activity;
}
