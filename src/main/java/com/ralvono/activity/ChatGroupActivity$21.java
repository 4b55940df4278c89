/*
 * Adds a contact to the typing list when the broadcast is for this group and names a known
 * contact. The contact's weight is stamped with the current time and the indicator is redrawn.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.AzContact;

class ChatGroupActivity$21 extends BroadcastReceiver
{

    ChatGroupActivity$21(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        int i = intent.getIntExtra("groupId", -1);
        int j = intent.getIntExtra("userId", -1);
        if (activity.userId == i && activity.contactsById.containsKey(j))
        {
            AzContact azcontact = (AzContact)activity.contactsById.get(j);
            // A contact already in the list is skipped, so repeated broadcasts neither duplicate
            // it nor refresh its timestamp.
            if (!activity.typingContacts.contains(azcontact))
            {
                azcontact.weight = System.currentTimeMillis();
                activity.typingContacts.add(azcontact);
                activity.updateTypingIndicator();
            }
        }
    }

    final ChatGroupActivity activity;
}
