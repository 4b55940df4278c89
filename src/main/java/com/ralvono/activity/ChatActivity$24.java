/*
 * Broadcast receiver for the result of adding or removing this chat as a favorite. It dismisses
 * the progress dialog first. Only r of 0 counts as success; for this chat's user id with type 1 it
 * toasts the outcome and flips the menu item to the opposite action. Any other r, including a
 * missing one (-1), shows a failure toast.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.util.AppState;
import com.ralvono.util.ChatUtils;

class ChatActivity$24 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$24(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        this.activity.dismissProgressDialog();
        int r = intent.getIntExtra("r", -1);
        if (r == 0) {
            int chatId = intent.getIntExtra("chatId", 0);
            int type = intent.getIntExtra("type", 0);
            if (chatId == this.activity.userId && type == 1) {
                // addOrRemove 1 means the chat was added, so the menu now offers removal; any
                // other value is treated as a removal.
                if (intent.getIntExtra("addOrRemove", 0) == 1) {
                    ChatUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_add_favorite_successfull));
                    this.activity.favoriteItem.setTitle(R.string.azstack_remove_favorite_chat);
                    return;
                }
                ChatUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_remove_favorite_successfull));
                this.activity.favoriteItem.setTitle(R.string.azstack_add_favorite_chat);
                return;
            }
            return;
        }
        ChatUtils.showCenteredToast(AppState.appContext, AppState.appContext.getString(R.string.azstack_favorite_fail));
    }
}
