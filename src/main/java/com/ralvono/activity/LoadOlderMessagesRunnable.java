/*
 * Pages older messages into the top of the chat list. It uses the peerId and localPath of the
 * first message whose type is not 0 as the query key for the message DAO. Results are prepended,
 * type-0 rows are dropped, the list is filtered and the adapter is refreshed. A
 * ScrollToPositionRunnable is then posted to select the index equal to the number of rows fetched.
 */
package com.ralvono.activity;

import android.view.View;
import android.widget.AbsListView;

import com.ralvono.database.model.IMMessage;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;

import java.util.Collections;
import java.util.List;

class LoadOlderMessagesRunnable implements Runnable {
  final MessageScrollListener listener;

  LoadOlderMessagesRunnable(MessageScrollListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() { // load older messages after reaching the top
    int peerId;
    String time;
    int i = 0;
    // Scans from the top for the first message with a nonzero type; if none is found, peerId 0 and
    // an empty time are used.
    while (true) {
      if (i >= listener.activity.messages.size()) {
        peerId = 0;
        time = "";
        break;
      }

      IMMessage firstMessage = listener.activity.messages.get(i);
      if (firstMessage.type != 0) {
        time = firstMessage.localPath;
        peerId = firstMessage.peerId;
        break;
      }
      i++;
    }
    List<IMMessage> older = AppState.messageDao.getOlderMessages(peerId, time);
    if (older.size() > 0) {
      int oldOffset = older.size();
      // The batch is reversed before insertion at index 0, e.g. a DAO result [c, b, a] becomes [a,
      // b, c, ...existing].
      Collections.reverse(older);
      listener.activity.messages.addAll(0, older);
      // The loop runs backwards so each removal only shifts indexes that were already visited.
      for (int i2 = listener.activity.messages.size() - 1; i2 >= 0; i2--) {
        if (listener.activity.messages.get(i2).type == 0) {
          listener.activity.messages.remove(i2);
        }
      }
      listener.activity.messages = AzStackUtils
          .filterContacts(listener.activity.messages, listener.activity.filePath);
      listener.activity.messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
      listener.activity.messageAdapter.setMessages(listener.activity.messages);
      if (listener.activity.messages.size() > 0) {
        listener.activity.noMessagesView.setVisibility(View.GONE);
      } else {
        listener.activity.noMessagesView.setVisibility(View.VISIBLE);
      }
      listener.activity.handler.post(new ScrollToPositionRunnable(this, oldOffset));
    }
    // The loading indicator is hidden whether or not older messages were found.
    listener.activity.loadingView.setVisibility(View.GONE);
  }
}
