/*
 * Loads an older page of messages when the user scrolls to the top. It takes room and contact from
 * the first real message, records the created time of the current first row as maxTimestamp, and
 * fetches earlier messages from the DAO. These are prepended, marker rows are stripped, and the
 * list is replaced by what filterContacts returns. It then keeps the old top row in view and asks
 * the server for messages of the conversation.
 */
package com.ralvono.activity;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.util.AppState;
import com.ralvono.util.ChatUtils;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ChatActivity$2$1 implements Runnable {
    final ChatActivity$2 scrollListener;

    ChatActivity$2$1(ChatActivity$2 listener) {
        this.scrollListener = listener;
    }

    public void run() {
        String roomId = "";
        int contactId = 0;
        // The first real message (not a marker of type 0 or 21) is the anchor for loading older ones
        for (int i = 0; i < this.scrollListener.activity.messages.size(); i++) {
            IMMessage m = (IMMessage) this.scrollListener.activity.messages.get(i);
            if (!(m.type == 0 || m.type == 21)) {
                roomId = m.roomId;
                contactId = m.contactId;
                break;
            }
        }
        if (this.scrollListener.activity.messages.size() > 0) {
            this.scrollListener.activity.maxTimestamp = ((IMMessage) this.scrollListener.activity.messages.get(0)).created;
        } else {
            // An empty list gets a very large cap, so every loaded row counts as older than it in
            // the search below.
            this.scrollListener.activity.maxTimestamp = 999999999999999999L;
        }
        List<IMMessage> batch = AppState.messageDao.getMessagesBefore(contactId, roomId);
        if (batch.size() > 0) {
            // The batch is reversed and inserted at index 0, ahead of the rows already shown.
            Collections.reverse(batch);
            this.scrollListener.activity.messages.addAll(0, batch);
            // Walking backwards lets remove(i) run without skipping the element that shifts into
            // slot i.
            for (int i = this.scrollListener.activity.messages.size() - 1; i >= 0; i--) {
                if (((IMMessage) this.scrollListener.activity.messages.get(i)).type == 0 || ((IMMessage) this.scrollListener.activity.messages.get(i)).type == 21) {
                    this.scrollListener.activity.messages.remove(i);
                }
            }
            this.scrollListener.activity.messages = ChatUtils.filterContacts(this.scrollListener.activity.messages, this.scrollListener.activity.unreadMarkerId);
            this.scrollListener.activity.messageList.setTranscriptMode(1);
            this.scrollListener.activity.messageAdapter.setMessages(this.scrollListener.activity.messages);
            if (this.scrollListener.activity.messages.size() > 0) {
                this.scrollListener.activity.noMessagesView.setVisibility(8);
            } else {
                this.scrollListener.activity.noMessagesView.setVisibility(0);
            }
            // The selection counts the leading rows created before maxTimestamp; if 20 rows are
            // older, row 20, the old top, is selected.
            int selection = 0;
            Iterator iterator = this.scrollListener.activity.messages.iterator();
            while (iterator.hasNext()) {
                IMMessage message = (IMMessage) iterator.next();
                if (message.created >= this.scrollListener.activity.maxTimestamp) {
                    break;
                }
                selection++;
            }
            this.scrollListener.activity.messageList.setSelection(selection);
        }
        // The spinner is hidden even when the batch was empty.
        this.scrollListener.activity.loadingView.setVisibility(8);
        // Conversation type 1 for this user id supplies lastMsgId and contactId; syncSequence is
        // incremented after its current value is sent.
        Conversation c = AppState.messageDao.getConversation(this.scrollListener.activity.userId, 1);
        if (c != null) {
            int lastMsgId = c.lastMsgId;
            contactId = c.contactId;
            ChatPacketSender.requestMessages(this.scrollListener.activity.syncSequence++, contactId, lastMsgId, this.scrollListener.activity.lastSyncTime);
        }
    }
}
