package com.ralvono.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralvono.util.AppState;
import com.ralvono.util.NotificationAction;

/**
 * Broadcasts updates relative to Voice and video chat rooms
 */
public final class RoomBroadcaster {

    /**
     * Broadcast when member status in room change
     *
     * @param result
     *            result of this update
     * @param type
     *            request type of member
     * @param roomId
     *            current video room
     */
    public static void sendRoomMemberUpdate(int result, int type, int roomId) {
        // This is a local broadcast, so receivers must register with LocalBroadcastManager for
        // this action. The result travels under the extra key "r", not "result".
        Intent intent = new Intent(NotificationAction.UPDATE_MEMBER_ROOM.key);
        intent.putExtra("r", result);
        intent.putExtra("type", type);
        intent.putExtra("roomId", roomId);
        LocalBroadcastManager.getInstance(AppState.appContext).sendBroadcast(
                intent);
    }

}
