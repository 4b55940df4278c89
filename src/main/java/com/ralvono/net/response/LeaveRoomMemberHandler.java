/*
 * Reacts to another member leaving the room. The leaving user must be in ContactIdCache, or the
 * packet is parked with UserInfoWaitQueue. The member is removed from the shared room contacts, a
 * member-update event is sent, a type 13 system message is added to the chat list and mirrored in
 * the shared conversation, and a LEAVE_ROOM local broadcast carries the member object. Only
 * JSONException is caught, so other runtime exceptions propagate to the caller.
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

import org.json.JSONException;

public final class LeaveRoomMemberHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    packet.parse();
    try {
      AzContact member = null;
      int leavedId = packet.getInteger("userId");
      int roomId = packet.getInteger("room");
      final String fullName = packet.getString("fullname");
      final String displayName = packet.getString("username");
      // A non-positive id leaves member null, and the check below then returns before any state
      // changes.
      if (leavedId > 0) {
        AzContact tmp = ContactIdCache.getInstance().getContactById(leavedId);
        if (tmp == null) {
          UserInfoWaitQueue.waitForUserInfo(leavedId, packet);
          return;
        } else {
          member = tmp;
        }
      }
      if (member == null) {
        return;
      }

      ChatRoomState sta = ChatRoomState.Holder.getInstance();
      // Removes entries from the shared room contacts whose userId matches the leaving member.
      for(int i = 0; i < sta.contacts.size();i++) {
        if(sta.contacts.get(i).userId == member.userId) {
          sta.contacts.remove(sta.contacts.get(i));
        }
      }
      
      // Event code 2 with result 0 is sent before the leave message is posted to the list.
      RoomBroadcaster.sendRoomMemberUpdate(0,
          2, roomId);

      // Posting the Message
      String body = AppState.appContext.getString(R.string.azstack_member_leave_room, member.getPinyin());
      Date now = new Date();

      String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
      IMMessage msg = new IMMessage(roomId, AppState.currentUserId, body, date,
          13, 2);
      // remoteUrl takes the packet's fullname, whereas MemberJoinHandler uses the cached pinyin.
      msg.remoteUrl = fullName;
      msg.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
      msg.setState(1);
      msg.mimeType = DateHelper.formatHourMinute(now);
      // Setting time lets addMessage place the message by the current clock.
      msg.time = now.getTime();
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

      BroadcastSender.sendIncomingMessageIf(msg, false);

      Intent intent = new Intent(NotificationAction.LEAVE_ROOM.key);
      // The whole contact is attached, so listeners can identify who left without another lookup.
      intent.putExtra("member", member);
      LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
          intent);

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
