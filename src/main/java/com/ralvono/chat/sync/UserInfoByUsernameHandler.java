/*
 * Applies user-info replies keyed by username, with the reply's "purpose" choosing what happens.
 * Purpose 4 fills in ids on contacts already in ContactCache and broadcasts them at the end. Other
 * successful entries are inserted into or updated in the contact DAO, cached by id and by app user
 * id, and reported to the user listener one at a time. Purposes 12 and 13 also gather each entry's
 * id into the shared UserInfoRequests.pendingIds; once it holds exactly userCount ids, they send a
 * group creation or group invite, or report an error code.
 */
package com.ralvono.chat.sync;

import com.ralvono.VStackClient;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.cache.ContactCache;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.packet.Packet;
import com.ralvono.database.model.AzContact;
import com.ralvono.listener.VStackGroupListener;
import com.ralvono.service.BroadcastSender;
import com.ralvono.util.AppState;
import com.ralvono.util.UserInfoRequests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoByUsernameHandler extends PacketHandler {

    @Override
    public void handle(Packet packet) {
        packet.parse();
        try {
            int purpose = packet.getInt("purpose");
            JSONArray userInfoList = (JSONArray) packet.get("userInfoList");
            ArrayList<AzContact> azContacts = new ArrayList<>();
            for (int i = 0; i < userInfoList.length(); i++) {
                JSONObject jsonObject = userInfoList.getJSONObject(i);
                int r = jsonObject.optInt("r", 0);
                // A missing id defaults to 0. For purposes 12 and 13, failed entries are still
                // added to pendingIds and count toward userCount, and their zeros are stripped
                // later.
                int userId = jsonObject.optInt("userId", 0);
                // getString throws JSONException when "username" is absent, and the catch then
                // abandons the rest of the packet, including the group steps.
                String username = jsonObject.getString("username");

                if (r == 0) {
                    if (purpose == 4) {
                        // Purpose 4 only updates contacts already cached by username; unknown
                        // names are skipped and never inserted.
                        AzContact azContact = ContactCache.Holder.getInstance().contacts.get(username);
                        if (azContact != null) {
                            azContact.userId = userId;
                            azContacts.add(azContact);
                        }
                    } else {
                        // Other purposes upsert: they insert a new contact, or overwrite the
                        // remark of the stored one.
                        AzContact azContact = AppState.contactDao.getContact(userId);
                        if (azContact == null) {
                            azContact = new AzContact();
                            azContact.userId = userId;
                            azContact.remark = username;
                            AppState.contactDao.insertContact(azContact);
                        } else {
                            azContact.remark = username;
                            AppState.contactDao.updateContact(azContact);
                        }

                        ContactIdCache.Holder.getInstance().cacheById(azContact);

                        List<String> usernames = new ArrayList<>();
                        usernames.add(username);
                        ContactIdCache.Holder.getInstance().cacheByAppUserId(azContact);
                        // The listener is called once per entry with a one-name list, not once per
                        // packet.
                        if (VStackClient.getInstance().getUserListener() != null) {
                            VStackClient.getInstance().getUserListener().getUserInfo(usernames, purpose);
                        }
                    }
                }
                // Purpose 12 creates a new group, 13 adds users to an existing group
                if (purpose == 12 || purpose == 13)
                    UserInfoRequests.pendingIds.add(userId);
            }

            if (purpose == 12 || purpose == 13) {
                // pendingIds persists across packets, so replies split over several packets are
                // joined. The step runs only on the packet that makes the size equal userCount;
                // for example, with userCount 3 and packets of 2 and 1 entries, it fires on the
                // second packet.
                if(UserInfoRequests.pendingIds.size() == UserInfoRequests.userCount) {
                    // The loop walks backwards because remove(i) with an int removes by index and
                    // shifts later items. For example, [5, 0, 9] keeps 9, then removes the 0,
                    // leaving [5, 9].
                    for (int i = UserInfoRequests.pendingIds.size() - 1; i >= 0; i--) {
                        int key = UserInfoRequests.pendingIds.get(i);
                        if (key == 0) UserInfoRequests.pendingIds.remove(i);
                    }

                    if (purpose == 12) {
                        // This one callback tag skips the two-member minimum and creates the group
                        // with any count of ids, even zero.
                        if (UserInfoRequests.callbackTag.equals("azcare-live-support-group")) {
                            ChatPacketSender.sendCreateGroup(UserInfoRequests.usernameTag, UserInfoRequests.pendingIds);
                        } else {
                            if (UserInfoRequests.pendingIds.size() >= 2) {
                                ChatPacketSender.sendCreateGroup(UserInfoRequests.usernameTag, UserInfoRequests.pendingIds);
                            } else {
                                VStackGroupListener listener = VStackClient.getInstance().getGroupListener();
                                if (listener != null) {
                                    // Fewer than two valid ids reports error code 2.
                                    listener.onCreateOrAddUsersToGroupError(2);
                                }
                            }
                        }
                    }
                    if (purpose == 13) {
                        if (UserInfoRequests.pendingIds.size() > 0) {
                            // The first argument is UserInfoRequests.purpose, not this packet's
                            // purpose; an empty id list reports error code 1 instead.
                            ChatPacketSender.sendInviteToGroup(UserInfoRequests.purpose, UserInfoRequests.pendingIds);
                        } else {
                            VStackGroupListener listener = VStackClient.getInstance().getGroupListener();
                            if (listener != null) {
                                listener.onCreateOrAddUsersToGroupError(1);
                            }
                        }
                    }
                }
            }

            // The broadcast happens once after the loop, with an empty list when no names matched.
            if(purpose == 4) {
                BroadcastSender.sendUserIdsByNameList(azContacts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
