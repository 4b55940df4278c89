/*
 * Saves a group's details and members from a group-info packet and releases the packets that were
 * waiting on that group. A failure result flushes the waiting packets with an empty member list. A
 * success upserts each member contact and builds the member set; for GROUP_INFO_2, that set is
 * merged with the stored one. The handler then saves the group. If members are unknown and a user
 * listener exists, the handler parks the packet and stops until the listener supplies their info.
 * With done = 1, queued packets are dispatched, the group info is broadcast, and cached group
 * messages are delivered.
 */
package com.ralvono.group.sync;

import com.ralvono.R;
import com.ralvono.VStackClient;
import com.ralvono.cache.ContactIdCache;
import com.ralvono.net.connection.SessionManager;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.chat.sync.ConversationListSyncHandler;
import com.ralvono.chat.sync.PacketHandler;
import com.ralvono.database.model.AzContact;
import com.ralvono.database.model.ContactGroup;
import com.ralvono.service.GroupBroadcaster;
import com.ralvono.util.AppState;
import com.ralvono.util.UserInfoWaitQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div class="sharetop">
 * <div class="keyword">Description</div>
 * Packet handler making chat group
 * </div>
 */
public final class ChatGroupInfoHandler extends PacketHandler {
    @Override
    public void handle(Packet p) {
        p.parse();
        try {
            // A missing "r" counts as 0, which is success. Results above 1 are ignored.
            int s = p.optInteger("r", 0);
            if (s > 1) {
                return;
            }
            if (s == 1) {
                int gid = p.getInteger("group");
                String key = gid + "_3";
                // The group's pending conversation key has the form "<gid>_3".
                ConversationListSyncHandler.pendingChatKeys.remove(key);
                // void the request, the infomation is unavailible.
                Queue<Packet> processes = UserInfoWaitQueue.getUserInfoRequestQueue(gid);
                if (processes != null) {
                    while (!processes.isEmpty()) {
                        Packet packet = processes.remove();
                        // Each waiting packet is dispatched again with an empty "list", so it goes
                        // ahead without member info.
                        packet.put("list", new JSONArray());
                        SessionManager.connection.handler.dispatch(packet, SessionManager.connection);
                    }
                    UserInfoWaitQueue.removeUserInfoRequestQueue(gid);
                }
                return;
            }
            JSONArray contacts = (JSONArray) p.get("members");
            String name = p.optString("name", "");
            String title = p.optString("tag", "");
            int admin = p.optInteger("admin", 0);
            int gid = p.optInteger("group", 0);
            int unread = p.optInteger("type", 0);
            ContactGroup savedRoom = AppState.contactDao.getGroup(gid);

            // The map is used as an id set, with each key equal to its value, so a member listed
            // twice is counted once.
            Map<Integer, Integer> contactList = new HashMap<Integer, Integer>();
            // Only GROUP_INFO_2 packets for a group that is already stored start from the stored
            // member ids. Other packets replace the member list outright. A bad stored JSON is
            // printed and the merge is skipped.
            if (p.type == PacketType.GROUP_INFO_2.code && savedRoom != null) {
                if (savedRoom.contactsJson != null) {
                    try {
                        JSONArray presentContacts = new JSONArray(savedRoom.contactsJson);
                        for (int i = 0; i < presentContacts.length(); i++) {
                            int tempId = presentContacts.getInt(i);
                            contactList.put(tempId, tempId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            int state = ContactGroup.TYPE_GROUP;
            if (contacts != null) {
                List<String> missed = new ArrayList<String>();
                for (int i = 0; i < contacts.length(); i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    int id = contact.optInt("userId");
                    String username = contact.optString("username", "");
                    String familyName = contact.optString("fullname", "");
                    String photo = contact.optString("avatar90", "");
                    // lastVisitDate comes in seconds and is stored in milliseconds. For example,
                    // 60 becomes 60000.
                    long time = contact.optLong("lastVisitDate") * 1000L;
                    int seq = contact.optInt("online");
                    int stt = contact.optInt("sex");
                    AzContact exist = AppState.contactDao.getContact(id);
                    // A contact with a null remark is rebuilt as if it were new, and its username
                    // counts as unknown.
                    if (exist == null || exist.remark == null) {
                        exist = new AzContact();
                        exist.userId = id;
                        exist.remark = username;
                        exist.setPinyin(familyName);
                        exist.displayName = photo;
                        exist.sequence = seq;
                        exist.status = stt;
                        exist.timestamp = time;
                        AppState.contactDao.insertContact(exist);
                        ContactIdCache.getInstance().cacheByAppUserId(exist);
                        missed.add(username);
                    } else {
                        exist.sequence = seq;
                        // Existing contacts get their name refreshed only for this tag. For other
                        // groups, only online state, sex and last visit are updated.
                        if (title != null && title.equals("azcare-live-support-group")) {
                            exist.setPinyin(familyName);
                        }
                        exist.status = stt;
                        exist.timestamp = time;
                        AppState.contactDao.updateContact(exist);
                    }
                    ContactIdCache.getInstance().cacheById(exist);
                    if (!contactList.containsKey(id)) {
                        contactList.put(id, id);
                    }
                }
                // unknown members are resolved by the user listener first; the packet is handled again afterwards
                if (missed.size() > 0 && VStackClient.getInstance().getUserListener() != null) {
                    // Example: group 42 is parked under id 100000042. getUserInfo is called only
                    // if no packet is parked there yet, and the group is not saved on this pass.
                    int packetId = 100000000 + gid;
                    if (UserInfoWaitQueue.getWaitingPackets(packetId) == null) {
                        UserInfoWaitQueue.addWaitingPacket(packetId, p);
                        VStackClient.getInstance().getUserListener().getUserInfo(missed, packetId);
                    }
                    return;
                }
            }

            JSONArray memberJson = new JSONArray();
            Set<Map.Entry<Integer, Integer>> memberSet = contactList.entrySet();
            // HashMap iteration has no fixed order, so the member JSON order can change between
            // saves.
            for (Map.Entry<Integer, Integer> member : memberSet) {
                int pid = member.getValue();
                memberJson.put(pid);
                // The group is STATE_NORMAL only when AppState.currentUserId is a member.
                // Otherwise it stays TYPE_GROUP.
                if (pid == AppState.currentUserId) {
                    state = ContactGroup.STATE_NORMAL;
                }
            }
            // mode is always TYPE_PRIVATE, and size counts distinct members, including merged
            // ones.
            final ContactGroup nowRoom = new ContactGroup(gid, name, admin, memberJson.toString(), state);
            nowRoom.title = title;
            nowRoom.unread = unread;
            nowRoom.mode = ContactGroup.TYPE_PRIVATE;
            nowRoom.size = contactList.size();
            /**
             * save into local
             */
            if (savedRoom != null) {
                // An empty name falls back to the stored name, and then to the localized "no name"
                // text.
                if (name == null || name.length() == 0) {
                    nowRoom.name = savedRoom.name;
                }
                if (nowRoom.name == null || nowRoom.name.length() == 0) {
                    nowRoom.name = AppState.appContext.getString(R.string.azstack_no_name);
                }
                AppState.contactDao.updateGroup(nowRoom);
            } else {
                if (nowRoom.name == null || nowRoom.name.length() == 0) {
                    nowRoom.name = AppState.appContext.getString(R.string.azstack_no_name);
                }
                AppState.contactDao.insertGroup(nowRoom);
            }

            int done = p.optInteger("done", 0);
            // Packets waiting on this group are dispatched only when "done" is 1; otherwise they
            // stay queued.
            if (done == 1) {
                Queue<Packet> processes = UserInfoWaitQueue.getUserInfoRequestQueue(gid);
                if (processes != null) {
                    while (!processes.isEmpty()) {
                        Packet packet = processes.remove();
                        SessionManager.connection.handler.dispatch(packet, SessionManager.connection);
                    }
                    UserInfoWaitQueue.removeUserInfoRequestQueue(gid);
                }
                GroupBroadcaster.sendGroupInfo(gid);
                String cacheKey = "group_" + gid;
                // Messages cached under "group_<gid>" are delivered after the group is saved.
                UserInfoWaitQueue.deliverMessages(cacheKey, 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
