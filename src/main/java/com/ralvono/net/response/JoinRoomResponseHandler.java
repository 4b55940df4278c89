/*
 * Handles the server's answer to the current user's join request. It requires the current user to
 * be in ContactIdCache, and on success (r == 0) posts a system message of type 13 into the chat
 * list through ChatMessageHandler.addMessage, rewrites the shared room conversation, broadcasts
 * the message and sends a member-update event. A JOIN_ROOM_RESPONE local broadcast carrying r and
 * roomId follows whatever the result. Exceptions are printed and end the handling.
 */
package com.ralvono.net.response;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.R;
import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.Conversation;
import com.ralvono.database.model.IMMessage;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.BroadcastSender;
import com.ralvono.service.RoomBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.DateHelper;
import com.ralvono.util.NotificationAction;
import com.ralvono.util.UserInfoWaitQueue;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class JoinRoomResponseHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    // This placeholder is replaced by the cached contact; the early return prevents the empty one
    // from reaching the message text.
    AzContact member = new AzContact();
    try {
      int r = packet.getInteger("r");
      int count = packet.getInteger("count");
      String description = packet.getString("description");
      int roomId = packet.getInteger("roomId");
      String roomName = packet.getString("roomName");
      // The contact looked up is AppState.currentUserId, the id every handler passes as the
      // second IMMessage argument. If it is not cached, the packet waits and no response broadcast
      // is sent.
      AzContact tmp = ContactIdCache.getInstance()
          .getContactById(AppState.currentUserId);
      if (tmp == null) {
        UserInfoWaitQueue.waitForUserInfo(AppState.currentUserId, packet);
        return;
      } else {
        member = tmp;
      }

      // Any non-zero r skips the message and the member update but still reaches the response
      // broadcast.
      if (r == 0) {
        // Posting the Message
        String body = AppState.appContext.getString(R.string.azstack_member_join_room, member.getPinyin());
        Date now = new Date();

        String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        IMMessage msg = new IMMessage(roomId, AppState.currentUserId, body, date,
            13, 2);
        // The sequence comes from the same counter chat messages use, so system and chat messages
        // share one numbering.
        msg.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
        msg.setState(1);
        msg.mimeType = DateHelper.formatHourMinute(now);
        ChatMessageHandler.addMessage(msg);

        Conversation conversation = ChatRoomState.Holder.getInstance().conversation;
        conversation.peerId = msg.receiverId;
        conversation.lastContent = member.getPinyin() + ": " + body;
        conversation.draft = date;
        conversation.unread = 13;
        conversation.unreadCount = 2;
        conversation.top = msg.sequence;
        conversation.status = 3;
        conversation.remark = AzStackUtils.formatConversationDate(date,
            AppState.appContext);
        conversation.icon = ChatRoomState.Holder.getInstance().room.name;
        conversation.title = ChatRoomState.Holder.getInstance().room.avatar;

        // The false flag is passed to sendIncomingMessageIf for every membership message in these
        // handlers.
        BroadcastSender.sendIncomingMessageIf(msg, false);

        // Passes r with event code 1, the same code MemberJoinHandler uses for other users
        // joining.
        RoomBroadcaster.sendRoomMemberUpdate(r,
            1, roomId);
      }

      // Listeners read r to tell success from failure.
      Intent intent = new Intent(NotificationAction.JOIN_ROOM_RESPONE.key);
      intent.putExtra("r", r);
      intent.putExtra("roomId", roomId);
      LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
          intent);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
