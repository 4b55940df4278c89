/*
 * Handles a broadcast that carries a page of messages. Only a broadcast whose conversationId is
 * positive and matches the open conversation goes past the early return. It then marks messages
 * seen and sets the action bar title from the partner's presence. It reads the unread marker and
 * merges the page into the activity's message list by sequence. It drops two message types, sorts
 * by time, adds date headers and hands the list to the adapter, creating the adapter on first
 * load.
 */
package com.ralvono.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralvono.R;
import com.ralvono.adapter.MessageListAdapter;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Handles a page of messages loaded for the open conversation.
 */
class MessagesLoadedReceiver extends BroadcastReceiver {
    final /* synthetic */ ChatActivity activity;

    MessagesLoadedReceiver(ChatActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArrayList<IMMessage> newMessages = intent.getParcelableArrayListExtra("messages");
        int page = intent.getIntExtra("page", 0);
        int receivedUserId = intent.getIntExtra("conversationId", 0);
        intent.getIntExtra("readUnread", 0);

        // Remember the time of the first message on page 1
        if (page == 1 && this.activity.conversationId == receivedUserId && receivedUserId > 0
                && newMessages != null && newMessages.size() > 0) {
            this.activity.lastSyncTime = newMessages.get(0).time;
        }

        // Broadcasts for another conversation, or with no id (which defaults to 0), stop here, and
        // lastSyncTime above is not set from them.
        if (this.activity.conversationId != receivedUserId || receivedUserId <= 0) {
            return;
        }

        AzStackUtils.prepare();
        AzStackUtils.prepare();

        // isUpdating is cleared only once a matching page has arrived.
        this.activity.markMessagesSeen();
        this.activity.refreshChatState();
        this.activity.isUpdating = false;

        // Update title
        ChatActivity.setActionBarTitle(this.activity, "");
        // The title is blanked first, so a partner id of zero or less leaves it blank.
        if (this.activity.userId <= 0) {
            ChatActivity.setActionBarTitle(this.activity, "");
        } else {
            AzContact contact = ContactIdCache.getInstance().getContactById(this.activity.userId);
            if (contact == null) {
                ChatActivity.setActionBarTitle(this.activity, "");
                // An unknown contact leaves the title blank; this page is still merged and the
                // adapter is updated.
            } else if (contact.sequence != 0) {
                // A nonzero contact sequence shows the online text; failing that, a positive
                // timestamp shows the last-online text with a relative time, and otherwise the
                // title stays blank.
                ChatActivity.setActionBarTitle(this.activity, this.activity.getString(R.string.azstack_online));
            } else if (contact.timestamp > 0L) {
                String relativeTime = AzStackUtils.formatRelativeTime(contact.timestamp, this.activity);
                ChatActivity.setActionBarTitle(this.activity, this.activity.getString(R.string.azstack_last_online) + " " + relativeTime);
            } else {
                ChatActivity.setActionBarTitle(this.activity, "");
            }
        }

        // Find unread marker
        Conversation lastReadMsg = AppState.messageDao.getConversation(this.activity.userId, 1);
        if (lastReadMsg != null) {
            // When no conversation row is found, unreadMarkerId keeps its previous value, and
            // insertDateHeaders below still receives it.
            this.activity.unreadMarkerId = lastReadMsg.lastReadTime;
            new StringBuilder("+++++++++++++++++++lastMsgUnread=").append(this.activity.unreadMarkerId);
            AzStackUtils.prepare();
        }

        // Merge newMessages into activity.messages
        Iterator<IMMessage> msgIter = newMessages.iterator();
        while (msgIter.hasNext()) {
            // Each new message is checked against every existing one by sequence, so the cost
            // grows with page size times list size.
            IMMessage newMsg = msgIter.next();
            boolean found = false;
            Iterator<IMMessage> existIter = this.activity.messages.iterator();
            while (existIter.hasNext()) {
                IMMessage existing = existIter.next();
                if (newMsg.sequence == existing.sequence) {
                    // Only duration, time, mimeType and localPath are copied, and every other
                    // field of the existing entry is kept.
                    existing.duration = newMsg.duration;
                    existing.time = newMsg.time;
                    existing.mimeType = newMsg.mimeType;
                    existing.localPath = newMsg.localPath;
                    // The inner loop does not stop at a match, so every existing entry with the
                    // same sequence gets updated.
                    found = true;
                }
            }
            // Only unmatched messages are appended; for example, a page of 3 where one sequence
            // already exists adds 2.
            if (!found) {
                this.activity.messages.add(newMsg);
            }
        }

        // Remove type 0 and type 21
        for (int i = this.activity.messages.size() - 1; i >= 0; i--) {
            // Walking from the end means a removal never shifts the items not yet visited.
            if (this.activity.messages.get(i).type == 0 || this.activity.messages.get(i).type == 21) {
                this.activity.messages.remove(i);
            }
        }

        // Sort by time
        this.activity.messages = AzStackUtils.sortMessagesByTime(this.activity.messages);

        // Insert date headers
        this.activity.messages = AzStackUtils.insertDateHeaders(this.activity.messages, this.activity.unreadMarkerId);

        // Update adapter
        if (this.activity.messageAdapter == null) {
            // On first load, tails are computed, a new adapter is built, and the list jumps to its
            // last item.
            AzStackUtils.updateMessageTails(this.activity.messages);
            this.activity.messageAdapter = new MessageListAdapter(this.activity, this.activity.messages);
            this.activity.messageList.setAdapter(this.activity.messageAdapter);
            this.activity.messageList.setSelection(this.activity.messageList.getCount());
        } else {
            // Later loads reuse the adapter and post a follow-up task with this page, to run after
            // 200 ms.
            this.activity.messageList.setTranscriptMode(1);
            this.activity.messageAdapter.setMessages(this.activity.messages);
            this.activity.uiHandler.postDelayed(new MessagesLoadedReceiver$1(this, newMessages), 200L);
        }

        // Show/hide no-messages view
        if (this.activity.messages.size() > 0) {
            // The empty view appears only when nothing is left after merging and filtering.
            this.activity.noMessagesView.setVisibility(View.GONE);
        } else {
            this.activity.noMessagesView.setVisibility(View.VISIBLE);
        }
    }
}
