package com.ralvono.rtc.call;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * 函数 SignalListener 的功能是监听 WebRTC 建立连接时的信令消息。
 * 它主要用于接收连接过程中需要交换的信令，如 SDP（Session Description Protocol）描述、ICE（Interactive Connectivity Establishment）信息等。
 */
public interface SignalListener {
    /**
     * ice carries sdpMid, sdpMLineIndex and sdp, as built by PeerObserver.
     */
    void onIceCandidate(JSONObject ice);

    /**
     * sdp carries "type" and "sdp".
     */
    void onSessionDescription(JSONObject sdp);

    void onRemoteStream(MediaStream mediastream);
}
