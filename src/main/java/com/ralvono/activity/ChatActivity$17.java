/*
 * Broadcast receiver that refreshes the chat header after a contact changes. When the intent's
 * user id equals this chat's user id, it reads the contact from the shared id cache and rebinds
 * it. It then resets the action bar title and rebuilds the typing label from the activity's full
 * name.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;

class ChatActivity$17 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$17(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        int userId = intent.getIntExtra("userId", 0);
        if (userId == this.activity.userId) {
            AzContact contact = ContactIdCache.getInstance().getContactById(userId);
            if (contact != null) {
                this.activity.contact = contact;
                ChatActivity.bindContact(this.activity, contact);
                ChatActivity.setActionBarTitle(this.activity, this.activity.fullName);
                this.activity.typingView.setText(this.activity.fullName + " " + this.activity.getString(R.string.azstack_typing));
            }
        }
    }
}
