/*
 * Holds packets and messages per user id, group id or title until the matching info arrives.
 * waitForUserInfo and flushPendingPackets queue packets in pendingUserInfoQueues, and send a
 * LIST_USERINFO_BY_USERID request only when an id gets its first queued packet. Later packets for
 * that id just join the queue. queuePacket buffers id and packet pairs, which flushPendingPackets
 * groups into requests of at most 50 ids. Once info arrives, callers read a queue through a get
 * method and drop it with the matching remove method. All state is static.
 */
package com.ralvono.util;

import com.ralvono.VStackClient;
import com.ralvono.cache.ChatPacketSender;
import com.ralvono.database.model.StackEntry;
import com.ralvono.net.packet.Packet;
import com.ralvono.net.packet.PacketType;
import com.ralvono.net.connection.PacketSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;

public final class UserInfoWaitQueue {

    /**
     * Having a queue here marks that an info request for the id has already been sent, so the
     * queue must be removed after it is drained, or no new request is ever sent for that id.
     */
    private static final Map<Integer, Queue<Packet>> pendingUserInfoQueues = new HashMap<>();
    private static final Map<Integer, Queue<Packet>> userInfoRequestQueues = new HashMap<>();
    /**
     * Packets stored here are only held. Nothing in this class sends a request for them.
     */
    private static final Map<Integer, Queue<Packet>> waitingPackets = new HashMap<>();
    /**
     * Messages grouped by title. The first message for a title triggers an info request.
     */
    private static final Map<String, List<StackEntry>> messagesByKey = new HashMap<>();

    /**
     * pendingIds and pendingPackets are parallel lists: index i of each belongs together. Only
     * queuePacket adds to them, and flushPendingPackets clears them.
     */
    private static final List<Integer> pendingIds = new ArrayList<>();
    private static final List<Packet> pendingPackets = new ArrayList<>();

    /**
     * After this, the next packet for any id finds no queue and sends a fresh info request.
     */
    public static void clearAll() {
        pendingUserInfoQueues.clear();
        userInfoRequestQueues.clear();
        waitingPackets.clear();
        messagesByKey.clear();
    }

    public static void addMessage(StackEntry message) {
        // The first message for a title sends a request: kind 0 asks for user info by username
        // with 50, and any other kind requests group info with the kind value. Later messages for
        // the title are only appended.
        List<StackEntry> messagesByKeyList = messagesByKey.get(message.title);
        if (messagesByKeyList == null) {
            messagesByKeyList = new ArrayList<>();
            messagesByKeyList.add(message);
            messagesByKey.put(message.title, messagesByKeyList);
            /* Request user or group info */
            if (message.kind == 0) {
                ChatPacketSender.requestUserInfoByUsername(message.title, 50);
            } else ChatPacketSender.requestGroupInfo(message.kind);
        } else {
            messagesByKeyList.add(message);
            messagesByKey.put(message.title, messagesByKeyList);
        }
    }

    public static void deliverMessages(String username, int friendId) {
        // Sends every stored message for username to friendId. The list stays in the map, so a
        // second call sends the messages again.
        final List<StackEntry> messages = messagesByKey.get(username);
        if (messages != null) {
            for (final StackEntry msg : messages) {
                AzStackUtils.sendPendingMessage(msg, friendId);
            }
        }
    }

    public static void queuePacket(int requestUserId, Packet packet) {
        AzStackUtils.prepare();
        pendingIds.add(requestUserId);
        pendingPackets.add(packet);
    }

    public static void flushPendingPackets() {
        List<Integer> waitList = new ArrayList<>();
        List<Packet> waitListPacket = new ArrayList<>();
        Packet packet;

        int requestUserId;
        JSONArray requestUseridArray = new JSONArray();
        // Suppose pendingIds is [5, 5, 9]. The first 5 creates a queue and is added to the request
        // array. The second 5 is only queued. 9 is new and is added to the array. An id that
        // already has a queue from an earlier call is only queued.
        for (int i = 0; i < pendingIds.size(); i++) {

            requestUserId = pendingIds.get(i);
            packet = pendingPackets.get(i);
            Queue<Packet> q = pendingUserInfoQueues.get(requestUserId);
            if (q == null) {
                q = new LinkedBlockingQueue<>();
                pendingUserInfoQueues.put(requestUserId, q);
                q.add(packet);
                waitList.add(requestUserId);
                waitListPacket.add(packet);
                requestUseridArray.put(requestUserId);
                // When the array reaches 50 ids, a request is sent and a new array is started. For
                // example, 120 new ids produce requests of 50 and 50 here, and one of 20 after the
                // loop.
                if (requestUseridArray.length() == 50) {
                    final Packet pa = new Packet(PacketType.LIST_USERINFO_BY_USERID);
                    pa.put("purpose", 3);
                    pa.put("appId", VStackClient.getAppId());
                    pa.put("userIdList", requestUseridArray);
                    PacketSender.getInstance().send(pa);
                    AzStackUtils.prepare();
                    requestUseridArray = new JSONArray();
                }
            } else {
                q.add(packet);
            }
        }

        // Sends the remaining ids, fewer than 50. If the array is empty, no request is sent.
        if (requestUseridArray.length() > 0) {
            final Packet pa = new Packet(PacketType.LIST_USERINFO_BY_USERID);
            pa.put("purpose", 3);
            pa.put("appId", VStackClient.getAppId());
            pa.put("userIdList", requestUseridArray);
            PacketSender.getInstance().send(pa);
            AzStackUtils.prepare();
        }

        // Clearing both lists together keeps them aligned for the next batch.
        pendingIds.clear();
        pendingPackets.clear();
    }

    public static void waitForUserInfo(int requestUserId, Packet packet) {
        // Only this method and waitForUserInfoRequest set the waitForInfo flag. Packets that go
        // through flushPendingPackets do not get it.
        packet.put("waitForInfo", 1);
        /*
         * User info was not loaded in the local cache
         * Add packets to the queue
         * */
        Queue<Packet> q = pendingUserInfoQueues.get(requestUserId);
        if (q == null) {
            q = new LinkedBlockingQueue<>();
            pendingUserInfoQueues.put(requestUserId, q);
            q.add(packet);
            /* Request user info */
            final Packet pa = new Packet(PacketType.LIST_USERINFO_BY_USERID);
            pa.put("purpose", 3);
            pa.put("appId", VStackClient.getAppId());
            final JSONArray jsonArray = new JSONArray();
            // Unlike the batched path, each first-time id here sends its own request with a
            // one-element list.
            jsonArray.put(requestUserId);
            pa.put("userIdList", jsonArray);
            PacketSender.getInstance().send(pa);
            AzStackUtils.prepare();
        } else {
            q.add(packet);
        }
    }

    /**
     * Groups packets by user id without sending anything, and keeps them until
     * removeWaitingPackets is called.
     */
    public static void addWaitingPacket(int userId, Packet packet) {
        Queue<Packet> q = waitingPackets.get(userId);
        if (q == null) {
            q = new LinkedBlockingQueue<>();
            waitingPackets.put(userId, q);
            q.add(packet);
        } else {
            q.add(packet);
        }
    }

    public static Queue<Packet> getWaitingPackets(int userId){
        // Returns null when no packet was added for the user id.
        return waitingPackets.get(userId);
    }

    public static void removeWaitingPackets(int userId){
        waitingPackets.remove(userId);
    }

    public static void waitForUserInfoRequest(int responseUserId, Packet packet) {
        packet.put("waitForInfo", 1);
        /*
         * User info was not loaded in the local cache
         * Add packets to the queue
         * */
        Queue<Packet> q = userInfoRequestQueues.get(responseUserId);
        // The first packet for an id sends ChatPacketSender.requestGroupInfo with that id. Later
        // packets only join the queue until removeUserInfoRequestQueue is called.
        if (q == null) {
            q = new LinkedBlockingQueue<>();
            userInfoRequestQueues.put(responseUserId, q);
            q.add(packet);
            /* Request group info */
            ChatPacketSender.requestGroupInfo(responseUserId);

        } else {
            q.add(packet);
        }
    }

    public static Queue<Packet> getUserInfoWaitQueue(int responeseUserId) {
        // Returns null if no queue exists for the id.
        return pendingUserInfoQueues.get(responeseUserId);
    }

    public static void removeUserInfoWaitQueue(int responeseUserId) {
        // Call this after draining the queue, so the next packet for the id sends a new info
        // request.
        pendingUserInfoQueues.remove(responeseUserId);
    }

    public static Queue<Packet> getUserInfoRequestQueue(int responeseUserId) {
        return userInfoRequestQueues.get(responeseUserId);
    }

    public static void removeUserInfoRequestQueue(int responeseUserId) {
        // Same rule as removeUserInfoWaitQueue, but for the queues that are waiting on
        // requestGroupInfo.
        userInfoRequestQueues.remove(responeseUserId);
    }
}
