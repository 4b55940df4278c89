/*
 * Broadcast receiver that reacts when contact details arrive for the contact this chat is open
 * with. A contact matches on user id, or on equal non-null app user ids, and only with purpose 2.
 * On a match it closes the loading dialog, stores and binds the contact, shows the spinner and
 * reloads messages and the conversation.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.AzContact;

class ChatActivity$13 extends BroadcastReceiver {
    final ChatActivity activity;

    ChatActivity$13(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {
        AzContact contact = (AzContact) intent.getParcelableExtra("contact");
        int purpose = intent.getIntExtra("purpose", -1);
        if (contact != null && (contact.userId == this.activity.userId || (this.activity.appUserId != null && contact.appUserId != null && this.activity.appUserId.equals(contact.appUserId))) && purpose == 2) {
            // Failures while dismissing are caught so that binding the contact and reloading still
            // run.
            try {
                if (this.activity.loadingDialog != null) {
                    this.activity.loadingDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.activity.contact = contact;
            ChatActivity.bindContact(this.activity, contact);
            this.activity.loadingView.setVisibility(0);
            this.activity.loadMessages();
            this.activity.loadConversation();
        }
    }
}
