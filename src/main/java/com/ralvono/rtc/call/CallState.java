/*
 * Mutable record of one call, read through RtcClient.current by the signal forwarder and the peer
 * observer to pick the target, the call id and whether to use the signalling path.
 */
package com.ralvono.rtc.call;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 存储当前通话的状态信息，包括通话状态、通话时间等。
 */
public final class CallState {
    public int callId;
    public int status;
    public long timestamp;
    public int kind;
    public int mode;
    public int targetId;
    public JSONObject extra;
    public List<JSONObject> pendingMessages = new ArrayList<>();
    public long lastActiveTime = 0;
    public boolean notified = false;
    public boolean useSignaling = false;
    public boolean closed = false;
    public int retryCount = 0;
}
