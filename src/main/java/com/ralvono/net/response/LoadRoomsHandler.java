/*
 * Builds AzRoom objects from the "rooms" array of a room-list packet and sends them in one
 * LOAD_ROOM local broadcast under "list_room". No broadcast is sent when the array is absent or
 * when any entry fails to parse.
 */
package com.ralvono.net.response;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.database.model.AzRoom;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoadRoomsHandler extends PacketHandler {

  @Override
  public final void handle(Packet packet) {
    packet.parse();
    List<AzRoom> roomList = new ArrayList<AzRoom>();
    try {
      JSONArray jsonArray = (JSONArray) packet.getObject("rooms");
      // A missing "rooms" array produces no broadcast at all, while an empty one broadcasts an
      // empty list.
      if (jsonArray != null) {
        for (int i = 0; i < jsonArray.length(); i++) {
          AzRoom room = new AzRoom();
          JSONObject obj = jsonArray.getJSONObject(i);
          int id = obj.getInt("id");
          int count = obj.getInt("count");
          String name = obj.getString("name");
          String description = obj.getString("description");
          // Only avatar is optional and becomes an empty string when absent; a missing id, count,
          // name or description throws and discards the whole list.
          String avatar = obj.optString("avatar");
          room.id = id;
          room.name = name;
          room.count = count;
          room.description = description;
          room.avatar = avatar;
          roomList.add(room);
        }
        
        Intent intent = new Intent(NotificationAction.LOAD_ROOM.key);
        // The cast holds because roomList was created as an ArrayList.
        intent.putParcelableArrayListExtra("list_room",
            (ArrayList<? extends Parcelable>) roomList);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
            intent);
      }
    } catch (Exception e) {
       e.printStackTrace();
    }
  }
}
