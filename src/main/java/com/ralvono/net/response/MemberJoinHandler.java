/*
 * Reacts to another user joining the room. The joiner must be in ContactIdCache, or the packet is
 * parked with UserInfoWaitQueue. The contact is added to the shared room state, a type 13 join
 * message goes into the chat list and the shared conversation and is broadcast, then a
 * JOIN_ROOM_INFO broadcast with no extras and a member-update event with code 1 follow.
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

public final class MemberJoinHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    try {
      AzContact member = null;
      int joinedId = packet.getInteger("userId");
      int roomId = packet.getInteger("room");
      // A non-positive id leaves member null, so the handler returns before touching any state.
      if (joinedId > 0) {
        AzContact tmp = ContactIdCache.getInstance().getContactById(joinedId);
        if (tmp == null) {
          UserInfoWaitQueue.waitForUserInfo(joinedId, packet);
          return;
        } else {
          member = tmp;
        }
      }

      if (member == null) {
        return;
      }
      // The contact is added before the message is built, so the room's member list already
      // contains the joiner when listeners react to the broadcasts.
      ChatRoomState.Holder.getInstance().addContact(member);

      // Posting the Message
      String body = AppState.appContext.getString(R.string.azstack_member_join_room, member.getPinyin());
      Date now = new Date();

      String date = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
      IMMessage msg = new IMMessage(roomId, AppState.currentUserId, body, date,
          13, 2);
      // remoteUrl holds the joiner's pinyin name, unlike the leave handler, which uses the
      // packet's fullname.
      msg.remoteUrl = member.getPinyin();
      msg.sequence = ChatRoomState.Holder.getInstance().counter.getAndIncrement();
      msg.setState(1);
      msg.mimeType = DateHelper.formatHourMinute(now);
      // Setting time lets addMessage place the join message by the current clock.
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

      Intent intent = new Intent(NotificationAction.JOIN_ROOM_INFO.key);
      LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
          intent);

      // Result 0 with code 1 matches what JoinRoomResponseHandler sends on a successful own join.
      RoomBroadcaster.sendRoomMemberUpdate(0, 1,
          roomId);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
