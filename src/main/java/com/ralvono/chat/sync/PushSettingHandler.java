/*
 * Reads eight boolean push-notification switches from the packet and broadcasts them through
 * BroadcastSender in the order read. The switches cover wall posts, comments, likes, wall
 * comments, friend requests, accepted and rejected friend requests, and comments after the user.
 */
package com.ralvono.chat.sync;

import com.ralvono.net.packet.Packet;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;

public final class PushSettingHandler extends PacketHandler {
    @Override
    public final void handle(Packet packet) {
        packet.parse();

        try {

            // Every field is read before broadcasting, so if any lookup throws a JSONException, no
            // broadcast is sent and no partial settings go out.
            boolean onWallNotify = packet.getBoolean("pushNotiWall");
            boolean onCommentNotify = packet.getBoolean("pushNotiComment");
            boolean onLikeNotify = packet.getBoolean("pushNotiLike");
            boolean onCommentWallNotify = packet.getBoolean("pushNotiCommentWall");
            boolean onFriendRequestNotify = packet.getBoolean("pushNotiFriendRequest");
            boolean onFriendAcceptNotify = packet.getBoolean("pushNotiFriendAccepted");
            boolean onFriendRequestRejectedNotify = packet.getBoolean("pushNotiFriendRejected");
            boolean onCommentAfterMeNotify = packet.getBoolean("pushNotiCommentAfterMe");

            BroadcastSender.sendPushSettings(onWallNotify, onCommentNotify,
                    onLikeNotify, onCommentWallNotify,
                    onFriendRequestNotify, onFriendAcceptNotify,
                    onFriendRequestRejectedNotify, onCommentAfterMeNotify);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
