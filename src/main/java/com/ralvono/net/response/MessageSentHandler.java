/*
 * Handles the server's acknowledgement of a message this client sent. On success it marks the list
 * message whose sequence equals tmpId, updates the shared conversation's count and sends a
 * MESSAGE_SENT local broadcast with the result, room and id. A non-zero result changes nothing and
 * sends nothing.
 */
package com.ralvono.net.response;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.activity.ChatRoomActivity;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

import org.json.JSONException;

public final class MessageSentHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    try {
      int result = packet.getInteger("r");
      int roomId = packet.getInteger("room");
      int tmpId = packet.getInteger("tmpId");
      if (result == 0) {
        Conversation conversation = ChatRoomState.Holder
            .getInstance().conversation;
        // count becomes 1 for any acknowledged message and 2 only when the acknowledged id is the
        // conversation's latest sequence; if top is 7, acknowledging 7 gives 2 and acknowledging 5
        // gives 1.
        conversation.count = 1;
        if(ChatRoomActivity.messageList != null && ChatRoomActivity.messageList.size() > 0) {
          for(int i = 0 ; i < ChatRoomActivity.messageList.size();i++) {
            IMMessage msg = ChatRoomActivity.messageList.get(i);
            if(msg != null) {
              // tmpId is matched against sequence, the value sent messages carry as their
              // temporary id, and only the first match is changed.
              if (msg.sequence == tmpId) {
                // duration 2 marks the message as acknowledged; ChatMessageHandler gives incoming
                // messages 3.
                msg.duration = 2;
                break;
              }
            }
          }
        }
        if(tmpId == conversation.top) {
          conversation.count = 2;
        }
        Intent intent = new Intent(NotificationAction.MESSAGE_SENT.key);
        intent.putExtra("r", result);
        intent.putExtra("room", roomId);
        intent.putExtra("message_id", tmpId);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
            intent);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
