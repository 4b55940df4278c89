/*
 * Keeps a list of message ids per message id. addPendingDelete appends to the list, and
 * takePendingDeletes returns it and removes it, so each batch is handed out once.
 */
package com.ralvono.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects ids of messages to delete under a given id until they are taken.
 */
public final class PendingDeleteCache {

    public static final Map<String, Object> values = new HashMap<>();
    public static final Map<String, List<Integer>> pendingDeletes = new HashMap<>();

    public static void addPendingDelete(int messageId, int msgToDelete) {
        // Both methods build the same key, a fixed prefix plus the id, so id 7 maps to del_msg_7.
        // An id queued twice appears twice in the list.
        final String key = "del_msg_" + messageId;
        List<Integer> msgIds = pendingDeletes.get(key);
        if (msgIds == null) {
            msgIds = new ArrayList<>();
            pendingDeletes.put(key, msgIds);
        }
        msgIds.add(msgToDelete);
    }

    public static List<Integer> takePendingDeletes(int messageId) {
        final String key = "del_msg_" + messageId;
        final List<Integer> msgIds = pendingDeletes.get(key);
        if (msgIds != null) pendingDeletes.remove(key);
        // Returns null, not an empty list, when nothing was queued for the id.
        return msgIds;
    }
}
