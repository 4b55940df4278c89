/*
 * Relays the server's answer to the current user's leave request: r and the room id go out in a
 * LEAVE_ROOM_RESPONSE local broadcast, followed by a member-update event with code 3, whatever the
 * result.
 */
package com.ralvono.net.response;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.service.RoomBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

import org.json.JSONException;

public final class LeaveRoomResponseHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    try {
      int result = packet.getInteger("r");
      int roomId = packet.getInteger("room");
      Intent intent = new Intent(NotificationAction.LEAVE_ROOM_RESPONSE.key);
      intent.putExtra("r", result);
      intent.putExtra("roomId", roomId);
      LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
          intent);
      // This runs after the broadcast even when result is non-zero, carrying the result so
      // receivers can tell success from failure.
      RoomBroadcaster.sendRoomMemberUpdate(result, 3,
          roomId);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

}
