package com.ralvono.rtc.call;

import com.ralvono.cache.ChatPacketSender;
import com.ralvono.util.AppState;

import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * 函数 SignalForwarder 的功能是转发 WebRTC 通话信令消息。其主要作用是将 WebRTC 通话过程中需要传递的信令消息（如建立连接时交换的SDP信息、ICE候选信息等）转发给对方或服务器。
 */
public final class SignalForwarder implements SignalListener {
    /**
     * Sends a local ICE candidate to the peer, and does nothing when no call is current. With
     * signaling, the key "sdp" is renamed to "candidate" before sending. Otherwise the object goes
     * out unchanged as call data of kind 2.
     */
    @Override
    public final void onIceCandidate(JSONObject ice) {
        if(RtcClient.current != null) {
            if(RtcClient.current.useSignaling) {
                try {
                    ice.put("candidate", ice.getString("sdp"));
                    ice.remove("sdp");
                    ChatPacketSender.sendCalloutWebrtcInfoType2(ice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId, RtcClient.current.callId, 2, ice);
            }
        }
    }

    /**
     * With signaling, the description always goes through sendCalloutWebrtcInfo. Otherwise it goes
     * as an invite when mode equals AppState.currentUserId, and as call data of kind 1 in
     * every other case.
     */
    @Override
    public final void onSessionDescription(JSONObject sdp) {
        if(RtcClient.current != null) {
            if(RtcClient.current.useSignaling) {
                ChatPacketSender.sendCalloutWebrtcInfo(sdp);
            } else if(RtcClient.current.mode == AppState.currentUserId) {
                ChatPacketSender.sendWebrtcCallInvite(RtcClient.current.targetId, RtcClient.current.callId, sdp, false, RtcClient.current.timestamp);
            } else {
                ChatPacketSender.sendWebrtcCallData(RtcClient.current.targetId, RtcClient.current.callId, 1, sdp);
            }
        }
    }

    @Override
    public final void onRemoteStream(MediaStream stream) {
    }
}
