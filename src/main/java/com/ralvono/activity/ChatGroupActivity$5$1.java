/*
 * Loads an older page of messages once the list reaches its top, puts it in front of the current
 * messages and keeps the view anchored on the message that was first before the load. The first
 * message whose type is not 0 supplies the peer id and local path passed to
 * messageDao.loadMessagesBefore. If there is no such message, the peer id is 0 and the path keeps
 * its initial value. At the end it asks the server for modified messages of the type-3
 * conversation.
 */
package com.ralvono.activity;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ChatGroupActivity$5$1
  implements Runnable
{
  final ChatGroupActivity$5 listener;

  ChatGroupActivity$5$1(ChatGroupActivity$5 listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    int selection = 0;
    String localPath = "";
    int index = 0;
    int peerId;
    // Scans from the front for the first message whose type is not 0; that message's localPath and
    // peerId become the key for loadMessagesBefore.
    while (true)
    {
      if (index >= this.listener.activity.messages.size())
      {
        peerId = 0;
        break;
      }
      IMMessage message = (IMMessage)this.listener.activity.messages.get(index);
      if (message.type != 0)
      {
        localPath = message.localPath;
        peerId = message.peerId;
        break;
      }
      index++;
    }
    // The first message's time is saved before prepending, because index 0 changes once older
    // messages go in. On an empty list the large constant makes every loaded message count toward
    // the selection below.
    if (this.listener.activity.messages.size() > 0)
      this.listener.activity.farFutureTime = ((IMMessage)this.listener.activity.messages.get(0)).time;
    else
      this.listener.activity.farFutureTime = 999999999999999999L;
    List<IMMessage> olderMessages = AppState.messageDao.loadMessagesBefore(peerId, localPath);
    if (olderMessages.size() > 0)
    {
      // The loaded block is reversed before it is inserted at index 0.
      Collections.reverse(olderMessages);
      this.listener.activity.messages.addAll(0, olderMessages);
      // Walks backwards so that each removal does not shift indices still to be visited. It drops
      // every type-0 entry, old and new, before insertDateHeaders builds the list that replaces
      // messages.
      for (int n = this.listener.activity.messages.size() - 1; n >= 0; n--)
      {
        if (((IMMessage)this.listener.activity.messages.get(n)).type == 0)
          this.listener.activity.messages.remove(n);
      }
      this.listener.activity.messages = AzStackUtils.insertDateHeaders(this.listener.activity.messages, this.listener.activity.lastReadTime);
      this.listener.activity.messageListView.setTranscriptMode(1);
      this.listener.activity.messageAdapter.setData(this.listener.activity.messages);
      if (this.listener.activity.messages.size() > 0)
        this.listener.activity.noMessagesView.setVisibility(8);
      else
        this.listener.activity.noMessagesView.setVisibility(0);
      // Keep the previously first message in place after prepending older ones
      Iterator iterator = this.listener.activity.messages.iterator();
      // Counts the leading run of messages older than the saved time. For example, times 10, 20,
      // 30, 40 with farFutureTime 40 give selection 3, which puts the former first message at the
      // top.
      while (iterator.hasNext() && ((IMMessage)iterator.next()).time < this.listener.activity.farFutureTime)
        selection++;
      this.listener.activity.messageListView.setSelection(selection);
    }
    // The loading view is hidden even when nothing older was found, so the indicator shown by the
    // scroll listener does not stay up.
    this.listener.activity.loadingView.setVisibility(8);
    Conversation conversation = AppState.messageDao.getConversation(this.listener.activity.userId, 3);
    if (conversation != null)
    {
      int unreadCount = conversation.unreadCount;
      int conversationPeerId = conversation.peerId;
      // requestCounter is post-incremented, so each request carries a new value.
      ChatPacketSender.requestModifiedMessages(this.listener.activity.requestCounter++, conversationPeerId, unreadCount, this.listener.activity.syncToken);
    }
  }
}
