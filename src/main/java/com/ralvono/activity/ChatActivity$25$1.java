/*
 * Restores the message list position after a load. The target row depends on whether the last
 * message is the current user's or already read, as the comments below say. A result of 0 is
 * replaced by the list size, which scrolls to the end.
 */
package com.ralvono.activity;

import com.ralvono.util.AppState;
import com.ralvono.database.model.IMMessage;

import java.util.ArrayList;
import java.util.Iterator;

class ChatActivity$25$1 implements Runnable {
    final ChatActivity$25 parent;
    /**
     * Only its size is read: the position is applied only when this list is non-empty.
     */
    final ArrayList val$save;

    ChatActivity$25$1(ChatActivity$25 outer, ArrayList arrayList) {
        this.parent = outer;
        this.val$save = arrayList;
    }

    public void run() {
        int i;
        int selection = 0;
        if (this.parent.activity.messages.size() > 0) {
            IMMessage lastMessage = (IMMessage) this.parent.activity.messages.get(this.parent.activity.messages.size() - 1);
            // If the last message's senderId equals AppState.currentUserId, or it is read,
            // the target is the first row not older than maxTimestamp.
            if (lastMessage.senderId == AppState.currentUserId || lastMessage.read != 0) {
                i = 0;
                Iterator iterator = this.parent.activity.messages.iterator();
                while (iterator.hasNext()) {
                    if (((IMMessage) iterator.next()).created >= this.parent.activity.maxTimestamp) {
                        break;
                    }
                    i++;
                }
                selection = i;
            } else {
                // Jump to the unread marker (type 21), if there is one
                i = 0;
                Iterator iterator = this.parent.activity.messages.iterator();
                while (iterator.hasNext()) {
                    IMMessage m = (IMMessage) iterator.next();
                    if (m.type == 21) {
                        i = this.parent.activity.messages.indexOf(m);
                        break;
                    }
                }
                selection = i;
            }
            // Zero means no row was found or the target was the top row, so the list jumps to the
            // end; with 30 rows and no marker, selection becomes 30.
            if (selection == 0) {
                selection = this.parent.activity.messages.size();
            }
            if (this.val$save.size() > 0) {
                this.parent.activity.messageList.setSelection(selection);
            }
        }
    }
}
