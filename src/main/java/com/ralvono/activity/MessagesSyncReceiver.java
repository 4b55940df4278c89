/*
 * Merges a synced batch of messages into the open conversation. It acts only if the broadcast's
 * conversationId is positive, matches the activity, and the message list exists. It sends seen
 * receipts for unread messages and updates messages already shown. The whole list reloads if an
 * unknown message is newer than a shown one; otherwise the adapter just redraws. Afterwards it
 * lifts the subtitle suppression set by UpdatingTask and shows the member count.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.R;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.util.AzStackUtils;
import com.ralvono.database.model.IMMessage;

import java.util.ArrayList;

class MessagesSyncReceiver extends BroadcastReceiver {
  final ChatBroadcastActivity activity;

  MessagesSyncReceiver(ChatBroadcastActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    boolean clearNew = false;
    boolean load = false;
    ArrayList<IMMessage> messages = intent.getParcelableArrayListExtra("messages");
    int conversationId = intent.getIntExtra("conversationId", 0);
    intent.getIntExtra("done", 0);
    if (activity.conversationId == conversationId && conversationId > 0
        && activity.messages != null) {
      ArrayList unReadMessages = intent.getParcelableArrayListExtra("unReadMessages");

      // Seen receipts go out only when the unread list is non-empty, with the broadcast's
      // maxCreated value passed along.
      if (unReadMessages.size() > 0) {
        long maxCreated = intent.getLongExtra("maxCreated", 0);
        ChatPacketSender
            .sendSeenMessages(unReadMessages, activity.userId, maxCreated, 4);
      }

      // With no local messages, any incoming batch forces a full reload, since there is nothing to
      // compare against.
      if (activity.messages.size() == 0 && messages.size() > 0) {
        load = true;
      } else {
        // A matching sequence updates the shown copy's changeable fields and asks for a redraw. An
        // unknown sequence forces a reload only if its time is later than at least one shown
        // message. E.g. with shown times 10 and 20, incoming 15 reloads, while incoming 5 is
        // ignored.
        for (IMMessage newMessage1 : messages) {
          boolean exists = false;
          boolean newer = false;
          for (IMMessage oldMessage : activity.messages) {
            if (newMessage1.sequence == oldMessage.sequence) {
              exists = true;
              clearNew = true;
              // copy information that may be changed
              oldMessage.duration = newMessage1.duration;
              oldMessage.time = newMessage1.time;
              oldMessage.mimeType = newMessage1.mimeType;
              oldMessage.localPath = newMessage1.localPath;
            } else if (newMessage1.time > oldMessage.time) {
              newer = true;
            }
          }
          if (!exists && newer) {
            load = true;
          }
        }
      }

      // A reload takes precedence over a plain redraw.
      if (load) {
        activity.refreshMessages();
      } else if (clearNew) {
        if (activity.messageAdapter != null) {
          activity.messageAdapter.setMessages(activity.messages);
        }
      }

      AzStackUtils.prepare();
      activity.subtitleSuppressed = false;
      if (activity.members != null) {
        // More than one member uses the plural label; zero or one uses the singular.
        if (activity.members.size() > 1) {
          activity.showSubtitle(
              activity.members.size() + " " + activity.getString(R.string.azstack_members));
        } else {
          activity.showSubtitle(
              activity.members.size() + " " + activity.getString(R.string.azstack_member));
        }
      }
    }
  }
}
