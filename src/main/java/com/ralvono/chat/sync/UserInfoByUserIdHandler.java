/*
 * Applies a batch of user-info replies keyed by user id to the client's caches and listeners, with
 * the reply's "purpose" choosing the path for each entry. For purpose 3, an entry whose r is -2
 * becomes a placeholder contact and releases the packets that were queued while waiting for that
 * user. For purpose 11, each entry's name goes to the block-list cache, which is checked for
 * completion after the last entry. For other purposes, successful entries refresh the id cache.
 * After the loop, entries that have a full name go to VStackClient's completion callback, and the
 * collected usernames go to the user listener.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.cache.BlockListCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.database.model.AzContact;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoByUserIdHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            List<String> usernames = new ArrayList<>();
            int purpose = packet.getInt("purpose");
            JSONArray result = new JSONArray();
            JSONArray userInfoList = (JSONArray) packet.get("userInfoList");
            for (int i = 0; i < userInfoList.length(); i++) {
                JSONObject jsonObject = userInfoList.getJSONObject(i);
                // An entry without "r" counts as a success (0).
                int r = jsonObject.optInt("r", 0);
                int userId = jsonObject.getInt("userId");
                // Seconds become milliseconds: a lastVisitDate of 60 is stored as 60000, and a
                // missing value gives 0.
                long lastVisitDate = jsonObject.optLong("lastVisitDate") * 1000;
                int status = jsonObject.optInt("status");
                // A missing username becomes the string "0", which is still cached and reported.
                String username = jsonObject.optString("username", "0");
                String fullname = jsonObject.optString("fullname", null);
                String fullnameAscii = jsonObject.optString("fullnameAscii", null);
                if (r == -2 && purpose == 3) {
                    AzContact azContact = new AzContact();
                    azContact.setPinyin("User");
                    azContact.userId = userId;
                    azContact.remark = username;
                    azContact.timestamp = lastVisitDate;
                    azContact.sequence = status;
                    ContactIdCache.Holder.getInstance().cacheById(azContact);
                    // Removes the key built from the id and 1; for example, user 42 gives "42_1".
                    ConversationListSyncHandler.pendingChatKeys.remove(userId + "_" + 1);
                    Queue<Packet> queue = UserInfoWaitQueue.getUserInfoWaitQueue(userId);
                    if (queue != null) {
                        // Resend the waiting packets with an empty list
                        while (!queue.isEmpty()) {
                            // Each waiting packet gets an empty "list" and is dispatched again,
                            // synchronously, through the current connection's handler, in the
                            // queue's removal order; the queue is dropped only after it is empty.
                            Packet p1 = queue.remove();
                            p1.put("list", new JSONArray());
                            SessionManager.connection.handler.dispatch(p1, SessionManager.connection);
                        }
                        UserInfoWaitQueue.removeUserInfoWaitQueue(userId);
                    }
                }
                // An id the server cannot resolve counts as answered, else it is requested forever.
                if (r != 0 && purpose == 11) {
                    BlockListCache.Holder.getInstance().putPendingName(userId, username);
                }
                // Together with the branch above, every purpose-11 entry reaches putPendingName,
                // whatever its r.
                if (r == 0) {
                    if (purpose == 11) {
                        BlockListCache.Holder.getInstance().putPendingName(userId, username);
                    } else {
                        // Reusing the cached contact keeps any fields this handler does not set.
                        AzContact azContact = ContactIdCache.Holder.getInstance().getContactById(userId);
                        if (azContact == null) {
                            azContact = new AzContact();
                            azContact.userId = userId;
                        }

                        azContact.remark = username;
                        azContact.timestamp = lastVisitDate;
                        azContact.sequence = status;
                        // Entries without a full name still update the cache and the username
                        // list, but they are left out of result.
                        if (fullname != null && fullname.length() > 0) {
                            azContact.setPinyin(fullname);
                            azContact.phoneNumber = fullnameAscii;
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("vStackUserId", username);
                            jsonObject1.put("userId", userId);
                            jsonObject1.put("name", fullname);
                            result.put(jsonObject1);
                        }

                        ContactIdCache.Holder.getInstance().cacheByAppUserId(azContact);

                        usernames.add(username);
                    }
                }
                // Completion is checked at the last index, whatever that entry's r.
                if (purpose == 11 && i == userInfoList.length() - 1) {
                    BlockListCache.Holder.getInstance().checkBlockListComplete();
                }
            }

            // The completion callback fires only when at least one entry had a non-empty full
            // name.
            if (result.length() > 0 && VStackClient.getInstance() != null) {
                VStackClient.getInstance().getUserInfoComplete(result, purpose);
            }
            if (VStackClient.getInstance().getUserListener() != null) {
                VStackClient.getInstance().getUserListener().getUserInfo(usernames, purpose);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
