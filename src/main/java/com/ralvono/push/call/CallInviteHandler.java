/*
 * Handles an incoming call invite. If a call is already in progress, it answers the caller with
 * status 600. If not, it needs a cached contact with a non-empty remark. It then builds a fresh
 * CallState in RtcClient.current, launches CallToActivity with the caller's details and marks the
 * app as in a call. Invites from callers without such a contact are handed to UserInfoWaitQueue
 * along with the whole packet.
 */
package com.ralvono.push.call;

import android.content.Intent;

import com.ralvono.activity.CallToActivity;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.rtc.call.CallState;
import com.ralvono.rtc.call.RtcClient;
import com.ralvono.util.AppState;
import com.ralvono.util.UserInfoWaitQueue;

import org.json.JSONObject;

public final class CallInviteHandler extends PacketHandler {

    @Override
	public final void handle(Packet packet) {
		try {
            packet.parse();
            int userId = packet.getInteger("from");
            int callId = packet.getInteger("callId");
            JSONObject sdp = (JSONObject) packet.getObject("sdp");
            // The busy reply goes back over ChatPacketSender, and no call state or activity is
            // created.
            if (AppState.inCall) {
                ChatPacketSender.sendWebrtcCallStatus(userId, callId, 600);
            } else {
                String remark = null;
                AzContact contact = ContactIdCache.getInstance().getContactById(userId);
                if (contact != null) {
                    remark = contact.remark;
                }
                // A contact that is missing or has an empty remark falls to the else branch, so
                // contact is non-null inside this block.
                if (remark != null && remark.length() > 0) {
                    RtcClient.current = new CallState();
                    RtcClient.current.mode = userId;
                    RtcClient.current.kind = AppState.currentUserId;
                    RtcClient.current.targetId = userId;
                    RtcClient.current.callId = callId;
                    RtcClient.current.status = 0;
                    RtcClient.current.lastActiveTime = 0L;
                    // The offer's sdp object is kept on the call state for the activity to use.
                    RtcClient.current.extra = sdp;
                    Intent i = new Intent(AppState.appContext, CallToActivity.class);
                    i.putExtra("userId", userId);
                    i.putExtra("callId", callId);
                    i.putExtra("name", contact.getPinyin());
                    i.putExtra("avatar", contact.getDisplayName());
                    i.putExtra("mediaType", packet.getInteger("mediaType", 1));
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppState.appContext.startActivity(i);
                    // The flag is set only after startActivity returns. If that call throws,
                    // inCall stays false.
                    AppState.inCall = true;
                } else {
                    // The packet is queued instead of dropped, keyed by the caller's id.
                    UserInfoWaitQueue.waitForUserInfo(userId, packet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
