/*
 * Merges a page of synced messages into the open chat and redraws it. Most of the work runs only
 * for a matching conversation; it sends seen packets for unread messages and merges received
 * messages by sequence. It then drops types 0 and 21, sorts by time and re-inserts date headers
 * using lastReadTime. Finally it either builds the adapter or refreshes it and schedules a scroll.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvono.adapter.MessageListAdapter;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.ArrayList;
import java.util.Iterator;

class ChatGroupActivity$29 extends BroadcastReceiver
{

    ChatGroupActivity$29(ChatGroupActivity chatgroupactivity)
    {
        activity = chatgroupactivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ArrayList arraylist = intent.getParcelableArrayListExtra("messages");
        int i = intent.getIntExtra("page", 0);
        int j = intent.getIntExtra("conversationId", 0);
        // Only page 1 with at least one message sets syncTime, taken from its first element.
        if (i == 1 && arraylist != null && arraylist.size() > 0)
            activity.syncTime = ((IMMessage)arraylist.get(0)).time;
        // A reply whose conversationId is not lastSyncId, or is zero or negative, is ignored apart
        // from the syncTime update.
        if (activity.lastSyncId == j && j > 0 && activity.messages != null)
        {
            AzStackUtils.prepare();
            activity.seenMessage();
            activity.loadMessages(true);
            activity.subtitleHidden = false;
            activity.updateMemberCount();
            // lastReadTime is refreshed before insertDateHeaders below reads it.
            Conversation conversation = AppState.messageDao.findConversation(activity.userId, 3);
            if (conversation != null)
                activity.lastReadTime = conversation.lastReadTime;
            ArrayList unreadMessages = intent.getParcelableArrayListExtra("unReadMessages");
            if (unreadMessages.size() > 0)
            {
                long maxCreated = intent.getLongExtra("maxCreated", 0L);
                ChatPacketSender.sendSeenMessages(unreadMessages, activity.userId, maxCreated, 3);
            }
            // merge the received messages into the current list
            Iterator received = arraylist.iterator();
            while (received.hasNext())
            {
                IMMessage message = (IMMessage)received.next();
                boolean isNew = true;
                Iterator iterator = activity.messages.iterator();
                while (iterator.hasNext())
                {
                    IMMessage immessage = (IMMessage)iterator.next();
                    // The inner loop does not stop at a match, so every existing message with that
                    // sequence is overwritten. Only a received message with no match is appended.
                    if (message.sequence == immessage.sequence)
                    {
                        immessage.duration = message.duration;
                        immessage.time = message.time;
                        immessage.mimeType = message.mimeType;
                        immessage.localPath = message.localPath;
                        isNew = false;
                    }
                }
                if (isNew)
                    activity.messages.add(message);
            }
            // The loop walks backward so that a removal does not shift unchecked elements. For
            // example, removing index 5 of 8 leaves indexes 0 to 4 in place.
            for (i = activity.messages.size() - 1; i >= 0; i--)
                if (((IMMessage)activity.messages.get(i)).type == 0 || ((IMMessage)activity.messages.get(i)).type == 21)
                    activity.messages.remove(i);

            activity.messages = AzStackUtils.sortMessagesByTime(activity.messages);
            activity.messages = AzStackUtils.insertDateHeaders(activity.messages, activity.lastReadTime);
            // The first load creates the adapter and jumps to the end. Later loads refresh it and
            // defer positioning by 200 ms.
            if (activity.adapter == null)
            {
                activity.adapter = new MessageListAdapter(activity, activity.messages);
                activity.messageListView.setAdapter(activity.adapter);
                activity.messageListView.setSelection(activity.messageListView.getCount());
            } else
            {
                activity.messageListView.setTranscriptMode(1);
                activity.adapter.setMessages(activity.messages);
                activity.handler.postDelayed(new Runnable() {

                    @Override
                    public void run()
                    {
                        int position = 0;
                        if (activity.messages.size() > 0)
                        {
                            IMMessage last = (IMMessage)activity.messages.get(activity.messages.size() - 1);
                            // If the newest message is from someone else and has state 0, the
                            // target is the first type 21 message. Otherwise position counts the
                            // leading messages whose time is below farFutureTime.
                            if (last.senderId != AppState.currentUserId && last.state == 0)
                            {
                                // select the first message of type 21, if there is one
                                Iterator iterator = activity.messages.iterator();
                                while (iterator.hasNext())
                                {
                                    IMMessage immessage = (IMMessage)iterator.next();
                                    if (immessage.type == 21)
                                    {
                                        position = activity.messages.indexOf(immessage);
                                        break;
                                    }
                                }
                            } else
                            {
                                Iterator iterator = activity.messages.iterator();
                                while (iterator.hasNext() && ((IMMessage)iterator.next()).time < activity.farFutureTime)
                                    position++;
                            }
                            // A position of 0 selects messages.size(), the bottom. With 10
                            // messages and a type 21 message at index 4 the selection is 4; with
                            // none it is 10.
                            int selection = position == 0 ? activity.messages.size() : position;
                            activity.messageListView.setSelection(selection);
                        }
                    }
                }, 200L);
            }
            // The empty-state view shows only when the merged list ends up empty.
            if (activity.messages.size() > 0)
                activity.noMessagesView.setVisibility(8);
            else
                activity.noMessagesView.setVisibility(0);
        }
    }

    final ChatGroupActivity activity;
}
