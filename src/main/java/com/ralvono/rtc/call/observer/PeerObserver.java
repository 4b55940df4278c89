/*
 * Peer connection observer passed to createPeerConnection. It turns each gathered ICE candidate
 * into JSON with sdpMid, sdpMLineIndex and sdp and hands it to the listener, and it forwards added
 * remote streams. When ICE reaches CONNECTED, it sends a call timer broadcast for the current call
 * if that call does not use signalling and is not yet notified. Every other callback is ignored.
 */
package com.ralvono.rtc.call.observer;

import com.ralvono.rtc.call.RtcClient;
import com.ralvono.rtc.call.SignalListener;
import com.ralvono.service.BroadcastSender;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

public final class PeerObserver implements org.webrtc.PeerConnection.Observer {
    private SignalListener listener;

    public PeerObserver(SignalListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSignalingChange(org.webrtc.PeerConnection.SignalingState signalingState) {
    }

    @Override
    public void onIceConnectionChange(org.webrtc.PeerConnection.IceConnectionState state) {
        // Only CONNECTED counts; COMPLETED, DISCONNECTED and the rest do nothing here.
        if (state == org.webrtc.PeerConnection.IceConnectionState.CONNECTED) {
            // The notified flag is read but not set here, so each CONNECTED transition broadcasts
            // again while it stays false.
            if (RtcClient.current != null && !RtcClient.current.useSignaling && !RtcClient.current.notified) {
                BroadcastSender.sendCallTimerTick(RtcClient.current.callId);
            }
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
    }

    @Override
    public void onIceGatheringChange(org.webrtc.PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public void onIceCandidate(org.webrtc.IceCandidate candidate) {
        try {
            JSONObject ice = new JSONObject();
            ice.put("sdpMid", candidate.sdpMid);
            ice.put("sdpMLineIndex", candidate.sdpMLineIndex);
            // Key "sdp" is what PeerSession.addRemoteIceCandidate reads; SignalForwarder renames
            // it to "candidate" on the signalling path.
            ice.put("sdp", candidate.sdp);
            listener.onIceCandidate(ice);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onIceCandidatesRemoved(org.webrtc.IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(org.webrtc.MediaStream mediaStream) {
        // A null listener simply drops the remote stream.
        if (listener != null) {
            listener.onRemoteStream(mediaStream);
        }
    }

    @Override
    public void onRemoveStream(org.webrtc.MediaStream mediaStream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onAddTrack(org.webrtc.RtpReceiver rtpReceiver, org.webrtc.MediaStream[] mediaStreams) {
    }
}
