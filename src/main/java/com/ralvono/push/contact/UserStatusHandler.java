/*
 * Processes a user-info response whose purpose field selects what follows. On success it refreshes
 * the status and last-visit time of a cached contact with a non-empty remark. It then broadcasts a
 * search result for purpose 7, or user info for purposes 8, 9 and 10. On error, only purpose 7
 * reports a failure.
 */
package com.ralvono.push.contact;

import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserStatusHandler extends PacketHandler {

    @Override
    public final void handle(Packet data) {
        try {
            data.parse();
            JSONObject body = data.json;
            // error defaults to 0, but purpose is required even for an error reply. Without it,
            // the handler prints and returns.
            int e = body.optInt("error", 0);
            int purpose = body.getInt("purpose");
            if (e == 0) {
                int userId = body.getInt("userId");
                // fullname is required on success, and a missing one aborts the handler before any
                // contact is touched.
                String fullname = body.getString("fullname").trim();
                int sequence = body.getInt("status");
                int timestamp = body.optInt("lastVisitDate");
                AzContact contact = ContactIdCache.getInstance().getContactById(userId);
                if (contact != null && contact.remark != null && contact.remark.length() > 0) {
                    ContactIdCache.getInstance().cacheById(contact);
                    contact.sequence = sequence;
                    // lastVisitDate is in seconds and defaults to 0. For example, 1700 becomes
                    // 1,700,000 ms.
                    contact.timestamp = timestamp * 1000L;
                }
                if (purpose == 7) {
                    BroadcastSender.sendSearchFriendDone(userId, fullname);
                } else if (purpose != 3) {
                    if (purpose == 9 || purpose == 3 || purpose == 8 || purpose == 10) {
                        BroadcastSender.sendGetUserInfo(contact, purpose);
                    }
                }
            } else {
                // Failures for any other purpose are dropped silently.
                if (purpose == 7) {
                    BroadcastSender.sendSearchFriendFailed(e);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
