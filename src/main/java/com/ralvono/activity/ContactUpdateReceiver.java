/*
 * Copies a contact update from the broadcast's "contact" extra onto every group member with the
 * same userId, so member names, pinyin and phone numbers in this chat reflect the update.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.database.model.AzContact;

class ContactUpdateReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  ContactUpdateReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    AzContact contact = intent.getParcelableExtra("contact");
    // A missing extra or a null member list throws inside the loop; the exception is caught and
    // printed, and the update is dropped.
    try {
      for (AzContact member : activity.members) {
        if (member.userId == contact.userId) {
          member.userId = contact.userId;
          member.setPinyin(contact.getPinyin());
          member.phoneNumber = contact.phoneNumber;
          // A null or empty display name in the update keeps the member's existing name.
          if (contact.getDisplayName() != null && !contact.getDisplayName().equals("")) {
            member.displayName = contact.getDisplayName();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
