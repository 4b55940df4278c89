/*
 * Handles a page of the room member list. Each entry is merged into the cached AzContact for its
 * user id, or into a new one, and added to the shared room contacts. When the packet's "done" flag
 * is 1, the members of this packet are sent in a JOIN_ROOM local broadcast under "room_contact".
 */
package com.ralvono.net.response;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.cache.ChatRoomState;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.database.model.AzContact;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RoomMembersHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    List<AzContact> members = new ArrayList<AzContact>();
    Map<Integer, Long> memberActive = new HashMap<Integer, Long>();
    try {
      int finish = packet.getInteger("done");
      JSONArray jsonArray = (JSONArray) packet.getObject("members");
      if (jsonArray != null) {
        // The shared contacts are cleared on every packet that carries a members array, before
        // this packet's members are added.
        ChatRoomState.Holder.getInstance().contacts.clear();
        for (int i = 0; i < jsonArray.length(); i++) {

          JSONObject object = jsonArray.getJSONObject(i);
          int userId = object.getInt("userId");
          // A cached contact is changed in place, so its new names also show wherever
          // ContactIdCache hands out that object.
          AzContact contact = ContactIdCache.getInstance()
              .getContactById(userId);
          if (contact == null) {
            contact = new AzContact();
          }
          int joinTime = object.getInt("joinTime");
          String userName = object.getString("fullname");
          String displayName = object.getString("username");
          contact.userId = userId;
          // fullname fills both phoneNumber and the pinyin name, while username goes into remark.
          contact.phoneNumber = userName;
          contact.setPinyin(userName);
          contact.remark = displayName;
          members.add(contact);
          ChatRoomState.Holder.getInstance().addContact(contact);
        }

      }
      // the member list is complete
      if (finish == 1) {
        // Only this packet's members are sent, not members accumulated from earlier pages.
        Intent intent = new Intent(NotificationAction.JOIN_ROOM.key);
        intent.putParcelableArrayListExtra("room_contact",
            (ArrayList<? extends Parcelable>) members);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
            intent);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
