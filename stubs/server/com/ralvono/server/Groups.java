/*
 * Stand-in for the chat server, which cannot be had: its groups (private and public), broadcast
 * lists and rooms. Part of ChatServer; runs under its lock.
 */
package com.ralvono.server;

import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.server.ChatServer.Msg;
import com.ralvono.server.ChatServer.Session;
import com.ralvono.server.ChatServer.User;

import static com.ralvono.server.ChatServer.ints;
import static com.ralvono.server.ChatServer.out;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps chat groups, broadcast lists and rooms as `Group` records in three in-memory maps, and
 * `register` binds a handler on the server for each related packet type. Most handlers look up a
 * record by the id in the request JSON, check that the sender may act on it, and reply to the
 * sending session with an "r" result code. Group changes go through `event`, which stores the
 * change via `server.store` and sends it to the group's members. A broadcast is stored once per
 * reachable recipient as a one-to-one message (chat type 1), plus one copy under chat type 3 for
 * the list. Rooms 1 and 2 are made in the constructor, and `leaveRooms` takes a user out of all
 * rooms.
 */
final class Groups {

    /** A group (type 0) or public group (type 1), or a broadcast list, or a room. */
    static final class Group {
        int id, admin, type;
        String name, tag = "", description = "";
        final Set<Integer> members = new LinkedHashSet<Integer>();
        final Map<Integer, Long> joined = new LinkedHashMap<Integer, Long>();
    }

    private final ChatServer server;
    final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    final Map<Integer, Group> broadcasts = new LinkedHashMap<Integer, Group>();
    final Map<Integer, Group> rooms = new LinkedHashMap<Integer, Group>();
    private int nextGroupId = 5001;
    private int nextBroadcastId = 7001;

    Groups(ChatServer server) {
        this.server = server;
        room(1, "Lobby", "Everyone's first room");
        room(2, "Help", "Questions and answers");
    }

    private void room(int id, String name, String description) {
        Group r = new Group();
        r.id = id;
        r.name = name;
        r.description = description;
        rooms.put(id, r);
    }

    void register() {
        server.on(PacketType.MAKE_CHAT_GROUP, this::make);
        server.on(PacketType.CHAT_GROUP_INFO, (s, p, j) -> s.send(out(PacketType.CHAT_GROUP_INFO, info(j.getInt("group")))));
        server.on(PacketType.GET_LIST_CHAT_GROUP, this::list);
        server.on(PacketType.CHAT_GROUP_GET_LIST_PUBLIC, this::publicList);
        server.on(PacketType.CHAT_GROUP_JOIN_PUBLIC, this::joinPublic);
        server.on(PacketType.INVITE_CHAT_GROUP, this::invite);
        server.on(PacketType.LEAVE_CHAT_GROUP, this::leave);
        server.on(PacketType.CHAT_GROUP_RENAME, this::rename);
        server.on(PacketType.MESSAGE_CHAT_GROUP, this::message);
        server.on(PacketType.MESSAGE_CHAT_GROUP_REPORT, this::report);
        server.on(PacketType.CHAT_GROUP_CANCEL_MESSAGE, this::cancel);
        server.on(PacketType.CHAT_GROUP_TYPING, (s, p, j) -> toMembers(groups.get(j.getInt("group")), s.user.id,
                out(PacketType.CHAT_GROUP_TYPING, "group", j.getInt("group"), "from", s.user.id)));
        server.on(PacketType.CHAT_BROADCAST_CREATE_LIST, this::createList);
        server.on(PacketType.CHAT_BROADCAST_GET_LIST, this::lists);
        server.on(PacketType.CHAT_BROADCAST_EDIT_LIST, this::editList);
        server.on(PacketType.CHAT_BROADCAST_DELETE_LIST, this::deleteList);
        server.on(PacketType.MESSAGE_BROADCAST, this::broadcast);
        server.on(PacketType.CHAT_BROADCAST_GET_MESSAGES, this::broadcastMessages);
        server.on(PacketType.LIST_ROOM, this::roomList);
        server.on(PacketType.JOIN_ROOM, this::joinRoom);
        server.on(PacketType.LEAVE_ROOM, (s, p, j) -> leaveRoom(s.user, rooms.get(j.getInt("room")), s));
        server.on(PacketType.MESSAGE_ROOM, this::roomMessage);
    }

    boolean isMember(int groupId, int userId) {
        Group g = groups.get(groupId);
        return g != null && g.members.contains(userId);
    }

    String nameOf(int chatType, int id) {
        Group g = chatType == 2 ? groups.get(id) : broadcasts.get(id);
        return g == null ? "" : g.name;
    }

    private void toMembers(Group g, int except, Packet p) {
        if (g != null) {
            for (int id : g.members) {
                if (id != except) {
                    server.toUser(id, p);
                }
            }
        }
    }

    /** A group event, stored for the sync lists under its notification type, then sent to all members. */
    private void event(Group g, PacketType type, int from, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis();
        body.put("group", g.id).put("from", from).put("created", now).put("time", now);
        Msg m = server.store(from, g.id, 2, type.code, body.optInt("msgId"), new JSONObject(body.toString()), now);
        m.msgType = -1;
        toMembers(g, 0, out(type, body));
    }

    // ------------------------------------------------------------------ groups

    private void make(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = new Group();
        g.id = nextGroupId++;
        g.admin = s.user.id;
        g.type = j.optInt("type", 0);
        g.name = j.optString("name", "");
        g.tag = g.name;
        g.members.add(s.user.id);
        for (int id : ints(j.optJSONArray("members"))) {
            if (server.users.containsKey(id)) {
                g.members.add(id);
            }
        }
        groups.put(g.id, g);
        s.send(out(PacketType.MAKE_CHAT_GROUP, "r", 1, "name", g.name, "group", g.id, "admin", g.admin, "tag", g.tag,
                "msgId", j.opt("msgId")));
        event(g, PacketType.MAKE_CHAT_GROUP_NOTIFICATION, s.user.id, new JSONObject().put("name", g.name).put("admin", g.admin)
                .put("tag", g.tag).put("members", new JSONArray(g.members)).put("msgId", j.opt("msgId")).put("type", g.type));
    }

    private JSONObject info(int id) throws JSONException {
        Group g = groups.get(id);
        if (g == null) {
            return new JSONObject().put("r", 1).put("group", id);
        }
        JSONArray members = new JSONArray();
        for (int m : g.members) {
            JSONObject u = server.userInfo(m);
            members.put(new JSONObject().put("userId", m).put("username", u.optString("username")).put("fullname", u.optString("fullname"))
                    .put("avatar90", "").put("lastVisitDate", u.optLong("lastVisitDate")).put("online", u.optInt("status")).put("sex", 0));
        }
        return new JSONObject().put("r", 0).put("group", g.id).put("name", g.name).put("tag", g.tag).put("admin", g.admin)
                .put("type", g.type).put("members", members).put("done", 1);
    }

    private JSONObject summary(Group g, int userId) throws JSONException {
        return new JSONObject().put("groupId", g.id).put("name", g.name).put("admin", g.admin).put("members", new JSONArray(g.members))
                .put("count", g.members.size()).put("inGroup", g.members.contains(userId) ? 1 : 0);
    }

    /** GET_LIST_CHAT_GROUP: the body is a bare JSON array of the user's groups. */
    private void list(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group g : groups.values()) {
            if (g.members.contains(s.user.id)) {
                a.put(summary(g, s.user.id));
            }
        }
        s.send(ChatServer.raw(PacketType.GET_LIST_CHAT_GROUP, a.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private void publicList(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group g : groups.values()) {
            if (g.type == 1) {
                a.put(summary(g, s.user.id));
            }
        }
        s.send(out(PacketType.CHAT_GROUP_GET_LIST_PUBLIC, "list", a));
    }

    private void joinPublic(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = groups.get(j.getInt("group"));
        if (g == null || g.type != 1) {
            s.send(out(PacketType.CHAT_GROUP_JOIN_PUBLIC, "r", 1, "group", j.getInt("group"), "msgId", j.opt("msgId")));
            return;
        }
        g.members.add(s.user.id);
        event(g, PacketType.CHAT_GROUP_JOIN_PUBLIC, s.user.id, new JSONObject().put("r", 0).put("msgId", j.opt("msgId"))
                .put("members", new JSONArray(g.members)));
    }

    private void invite(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = groups.get(j.getInt("group"));
        if (g == null || !g.members.contains(s.user.id)) {
            s.send(out(PacketType.INVITE_CHAT_GROUP, "r", 1, "group", j.getInt("group"), "inviteResult", new JSONArray(), "msgId", j.opt("msgId")));
            return;
        }
        JSONArray results = new JSONArray();
        JSONArray invited = new JSONArray();
        for (int id : ints(j.optJSONArray("members"))) {
            boolean ok = server.users.containsKey(id) && g.members.add(id);
            results.put(new JSONObject().put("user", id).put("r", ok ? 0 : 1));
            if (ok) {
                invited.put(id);
            }
        }
        s.send(out(PacketType.INVITE_CHAT_GROUP, "r", 0, "group", g.id, "inviteResult", results, "msgId", j.opt("msgId")));
        if (invited.length() > 0) {
            event(g, PacketType.INVITE_CHAT_GROUP_NOTIFICATION, s.user.id, new JSONObject().put("r", 0).put("members", new JSONArray(g.members))
                    .put("invited", invited).put("admin", g.admin).put("msgId", j.opt("msgId")));
        }
    }

    /** LEAVE_CHAT_GROUP: a member leaves, or the admin removes one; a leaving admin names the next. */
    private void leave(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = groups.get(j.getInt("group"));
        int leaver = j.optInt("leaveUser", s.user.id);
        if (g == null || !g.members.contains(leaver) || (leaver != s.user.id && g.admin != s.user.id)) {
            s.send(out(PacketType.LEAVE_CHAT_GROUP, "r", 1, "group", j.getInt("group")));
            return;
        }
        int newAdmin = -1;
        if (leaver == g.admin) {
            g.members.remove(leaver);
            newAdmin = g.members.contains(j.optInt("newAdmin", -1)) ? j.getInt("newAdmin")
                    : g.members.isEmpty() ? -1 : g.members.iterator().next();
            g.admin = newAdmin;
            g.members.add(leaver);
        }
        s.send(out(PacketType.LEAVE_CHAT_GROUP, "r", 0, "group", g.id));
        event(g, PacketType.LEAVE_CHAT_GROUP_NOTIFICATION, s.user.id, new JSONObject().put("leaveUser", leaver).put("newAdmin", newAdmin)
                .put("msgId", j.opt("msgId")));
        g.members.remove(leaver);
    }

    private void rename(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = groups.get(j.getInt("group"));
        String name = j.optString("name", "");
        // Only the owner renames (GroupInfoActivity offers the edit to the owner alone).
        if (g == null || g.admin != s.user.id || name.isEmpty()) {
            s.send(out(PacketType.CHAT_GROUP_RENAME, "r", 1, "name", name, "group", j.getInt("group")));
            return;
        }
        g.name = name;
        s.send(out(PacketType.CHAT_GROUP_RENAME, "r", 0, "name", name, "group", g.id));
        event(g, PacketType.CHAT_GROUP_RENAME_NOTIFICATION, s.user.id, new JSONObject().put("name", name).put("msgId", j.opt("msgId")));
    }

    /** Message content as the incoming handlers read it: text under "msg", location as strings. */
    private static JSONObject content(JSONObject j) throws JSONException {
        JSONObject c = new JSONObject(j.toString());
        c.put("type", j.optInt("type", 0));
        if (j.has("lat")) {
            c.put("lat", j.get("lat").toString()).put("long", j.opt("long").toString());
        }
        return c;
    }

    private void message(Session s, Packet p, JSONObject j) throws JSONException {
        Group g = groups.get(j.getInt("group"));
        long now = System.currentTimeMillis();
        if (g == null || !g.members.contains(s.user.id)) {
            s.send(out(PacketType.MESSAGE_CHAT_GROUP, "msgId", j.opt("msgId"), "r", -2, "group", j.getInt("group"), "created", now));
            return;
        }
        Msg m = server.store(s.user.id, g.id, 2, PacketType.HAVE_MESSAGE_CHAT_GROUP.code, j.getInt("msgId"), content(j), now);
        s.send(out(PacketType.MESSAGE_CHAT_GROUP, "msgId", m.id, "r", 1, "group", g.id, "created", now));
        JSONObject body = new JSONObject(m.content.toString()).put("from", s.user.id).put("created", now);
        toMembers(g, s.user.id, out(PacketType.HAVE_MESSAGE_CHAT_GROUP, body));
        server.toUser(s.user.id, s, out(PacketType.MESSAGE_GROUP_FROM_ME, new JSONObject(body.toString())
                .put("serviceType", PacketType.HAVE_MESSAGE_CHAT_GROUP.code)));
    }

    /** MESSAGE_CHAT_GROUP_REPORT: a member got the message; its sender is told. */
    private void report(Session s, Packet p, JSONObject j) throws JSONException {
        Msg m = server.find(j.optInt("msgSender"), j.getInt("msgId"));
        if (m != null && m.chatType == 2 && isMember(m.to, s.user.id)) {
            if (m.status < 2) {
                m.status = 2;
            }
            server.toUser(m.sender, out(PacketType.MESSAGE_CHAT_GROUP_REPORT, "msgId", m.id, "from", s.user.id, "group", m.to));
        }
    }

    private void cancel(Session s, Packet p, JSONObject j) throws JSONException {
        Msg m = server.find(s.user.id, j.getInt("msgId"));
        if (m != null && m.chatType == 2) {
            m.deleted = true;
            m.status = 6;
            m.modified = System.currentTimeMillis();
            toMembers(groups.get(m.to), s.user.id, out(PacketType.CHAT_GROUP_CANCEL_MESSAGE, "msgId", m.id, "group", m.to, "from", s.user.id));
        }
    }

    // ------------------------------------------------------------------ broadcast lists

    private void createList(Session s, Packet p, JSONObject j) throws JSONException {
        Group b = new Group();
        b.id = nextBroadcastId++;
        b.admin = s.user.id;
        b.name = j.optString("name", "");
        for (int id : ints(j.optJSONArray("members"))) {
            if (server.users.containsKey(id)) {
                b.members.add(id);
            }
        }
        broadcasts.put(b.id, b);
        s.send(out(PacketType.CHAT_BROADCAST_CREATE_LIST, "r", 0, "name", b.name, "broadcastId", b.id,
                "members", new JSONArray(b.members), "msgId", j.opt("msgId")));
    }

    private Group ownList(Session s, int id) {
        Group b = broadcasts.get(id);
        return b != null && b.admin == s.user.id ? b : null;
    }

    private void lists(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group b : broadcasts.values()) {
            if (b.admin == s.user.id) {
                a.put(new JSONObject().put("id", b.id).put("name", b.name).put("members", new JSONArray(b.members)));
            }
        }
        s.send(out(PacketType.CHAT_BROADCAST_GET_LIST, "broadcastList", a));
    }

    private void editList(Session s, Packet p, JSONObject j) throws JSONException {
        Group b = ownList(s, j.optInt("id"));
        if (b == null) {
            s.send(out(PacketType.CHAT_BROADCAST_EDIT_LIST, "r", -1, "id", j.optInt("id")));
            return;
        }
        b.members.addAll(ints(j.optJSONArray("addUsers")));
        b.members.removeAll(ints(j.optJSONArray("removeUsers")));
        if (!j.optString("name", "").isEmpty()) {
            b.name = j.getString("name");
        }
        s.send(out(PacketType.CHAT_BROADCAST_EDIT_LIST, "r", 0, "id", b.id, "name", b.name,
                "addUsers", j.optJSONArray("addUsers") == null ? new JSONArray() : j.getJSONArray("addUsers"),
                "removeUsers", j.optJSONArray("removeUsers") == null ? new JSONArray() : j.getJSONArray("removeUsers")));
    }

    /** CHAT_BROADCAST_DELETE_LIST: deletes the list named by broadcastId; a request without an id is ignored. */
    private void deleteList(Session s, Packet p, JSONObject j) {
        if (!j.has("broadcastId")) {
            return;
        }
        Group b = ownList(s, j.optInt("broadcastId"));
        if (b != null) {
            broadcasts.remove(b.id);
        }
        s.send(out(PacketType.CHAT_BROADCAST_DELETE_LIST, "r", b != null ? 0 : -1, "id", j.optInt("broadcastId")));
    }

    /** MESSAGE_BROADCAST: each member gets it as a one-to-one message from the sender. */
    private void broadcast(Session s, Packet p, JSONObject j) throws JSONException {
        Group b = ownList(s, j.optInt("broadcast"));
        long now = System.currentTimeMillis();
        if (b == null) {
            s.send(out(PacketType.MESSAGE_BROADCAST, "msgId", j.opt("msgId"), "r", -2, "broadcast", j.optInt("broadcast"), "created", now));
            return;
        }
        JSONObject c = content(j);
        JSONArray copies = new JSONArray();
        for (int to : b.members) {
            User u = server.users.get(to);
            if (u == null || u.blocked.contains(s.user.id)) {
                continue;
            }
            copies.put(new JSONObject().put("msgId", j.getInt("msgId")).put("to", to));
            Msg copy = server.store(s.user.id, to, 1, PacketType.MESSAGE_BROADCAST.code, j.getInt("msgId"), c, now);
            copy.broadcast = b.id;
            copy.status = server.online(to) ? 2 : 1;
            server.toUser(to, server.relayed(copy));
        }
        Msg m = server.store(s.user.id, b.id, 3, PacketType.MESSAGE_BROADCAST.code, j.getInt("msgId"), c, now);
        m.broadcast = b.id;
        s.send(out(PacketType.MESSAGE_BROADCAST, "msgId", m.id, "r", 1, "broadcast", b.id, "created", now));
        server.toUser(s.user.id, s, out(PacketType.MESSAGE_FROM_ME_JSON, "serviceType", PacketType.MESSAGE_BROADCAST.code,
                "msgObject", new JSONObject(c.toString()).put("fromFullname", s.user.fullname).put("created", now)
                        .put("from", s.user.id).put("to", b.id), "list", copies));
    }

    private void broadcastMessages(Session s, Packet p, JSONObject j) throws JSONException {
        int id = j.optInt("broadcastId");
        long since = j.optLong("lastUpdate", 0);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (Msg m : server.messages) {
            if (m.chatType == 3 && m.to == id && m.sender == s.user.id && m.modified > since && server.visible(m, s.user)) {
                items.add(0, server.item(m));
            }
        }
        List<JSONArray> pages = ChatServer.pages(items);
        s.send(out(PacketType.CHAT_BROADCAST_GET_MESSAGES, "broadcastId", id, "page", 1, "done", pages.size() == 1 ? 1 : 0,
                "type", 3, "chatId", id, "list", pages.get(0)));
    }

    // ------------------------------------------------------------------ rooms

    private void roomList(Session s, Packet p, JSONObject j) throws JSONException {
        JSONArray a = new JSONArray();
        for (Group r : rooms.values()) {
            a.put(new JSONObject().put("id", r.id).put("count", r.members.size()).put("name", r.name).put("description", r.description));
        }
        s.send(out(PacketType.LIST_ROOM, "rooms", a));
    }

    private void joinRoom(Session s, Packet p, JSONObject j) throws JSONException {
        Group r = rooms.get(j.getInt("room"));
        if (r == null) {
            s.send(out(PacketType.JOIN_ROOM_RESPONSE, "r", 1, "count", 0, "description", "", "roomId", j.getInt("room"), "roomName", ""));
            return;
        }
        boolean isNew = r.members.add(s.user.id);
        r.joined.putIfAbsent(s.user.id, System.currentTimeMillis() / 1000);
        s.send(out(PacketType.JOIN_ROOM_RESPONSE, "r", 0, "count", r.members.size(), "description", r.description, "roomId", r.id,
                "roomName", r.name));
        JSONArray members = new JSONArray();
        for (int id : r.members) {
            User u = server.users.get(id);
            members.put(new JSONObject().put("userId", id).put("joinTime", r.joined.get(id)).put("fullname", u.fullname).put("username", u.username));
        }
        s.send(out(PacketType.ROOM_MEMBERS, "done", 1, "members", members));
        if (isNew) {
            toMembers(r, s.user.id, out(PacketType.JOIN_ROOM, "userId", s.user.id, "room", r.id));
        }
    }

    void leaveRoom(User u, Group r, Session s) throws JSONException {
        if (r == null || !r.members.remove(u.id)) {
            if (s != null) {
                s.send(out(PacketType.LEAVE_ROOM_RESPONSE, "r", 1, "room", r == null ? 0 : r.id));
            }
            return;
        }
        r.joined.remove(u.id);
        if (s != null) {
            s.send(out(PacketType.LEAVE_ROOM_RESPONSE, "r", 0, "room", r.id));
        }
        toMembers(r, u.id, out(PacketType.LEAVE_ROOM, "userId", u.id, "room", r.id, "fullname", u.fullname, "username", u.username));
    }

    /** When a user's last session closes, it leaves its rooms. */
    void leaveRooms(User u) {
        for (Group r : rooms.values()) {
            try {
                leaveRoom(u, r, null);
            } catch (JSONException ignored) {
            }
        }
    }

    private void roomMessage(Session s, Packet p, JSONObject j) throws JSONException {
        Group r = rooms.get(j.getInt("room"));
        if (r == null || !r.members.contains(s.user.id)) {
            s.send(out(PacketType.MESSAGE_ROOM, "r", 1, "room", j.getInt("room"), "tmpId", j.opt("tmpId")));
            return;
        }
        s.send(out(PacketType.MESSAGE_ROOM, "r", 0, "room", r.id, "tmpId", j.opt("tmpId")));
        toMembers(r, s.user.id, out(PacketType.HAVE_MESSAGE_ROOM, "userId", s.user.id, "room", r.id, "fullname", s.user.fullname,
                "message", j.opt("message")));
    }
}
