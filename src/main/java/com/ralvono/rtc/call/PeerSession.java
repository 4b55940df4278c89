/*
 * Process-wide singleton holding the factory, the peer connection, the local description and the
 * flags that RtcClient and SdpHandler share across one call. RtcClient.start fills it, SdpHandler
 * records and sends the local description through it, and RtcClient.stop clears it. Remote SDP and
 * ICE arrive as JSON and are parsed on the calling thread, then applied on AppState.uiHandler. If
 * peerConnection is null by the time the posted task runs, the remote data is dropped.
 */
package com.ralvono.rtc.call;

import com.ralvono.rtc.call.observer.SdpHandler;
import com.ralvono.util.AppState;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * 通话会话状态管理类
 */
public final class PeerSession {
    private static PeerSession INSTANCE = new PeerSession();

    public static PeerSession getInstance() {
        return INSTANCE;
    }

    private PeerSession() {
    }

    public boolean started = false;
    public boolean videoEnabled;

    public PeerConnectionFactory factory;
    public PeerConnection peerConnection;

    // local side
    public SessionDescription localDescription;
    /**
     * Set by SdpHandler.onSetSuccess once the local description has been passed to the listener,
     * so later set callbacks send nothing; RtcClient.stop resets it for the next call.
     */
    public boolean descriptionSent;

    public void applyRemoteDescription(final JSONObject offerSdp) {
        try {
            String type = offerSdp.getString("type");
            String sdpDescription = offerSdp.getString("sdp");
            // OFFER is the default, so any type string other than "answer" is applied as an offer,
            // e.g. "offer" or "pranswer" both give OFFER.
            SessionDescription.Type sdpType = SessionDescription.Type.OFFER;
            if (type.equals("offer")) {
                sdpType = SessionDescription.Type.OFFER;
            } else if (type.equals("answer")) {
                sdpType = SessionDescription.Type.ANSWER;
            }
            final SessionDescription sdp = new SessionDescription(sdpType, sdpDescription);
            // A fresh SignalForwarder is used here, not the listener given to RtcClient.start, so
            // the answer built after a remote offer is sent through SignalForwarder.
            final SignalListener listener = new SignalForwarder();
            AppState.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PeerSession.getInstance().peerConnection != null) {
                        // The handler is built with localSide false, so a successful set of a
                        // remote offer goes on to create the answer.
                        PeerSession.getInstance().peerConnection.setRemoteDescription(new SdpHandler(false, listener), sdp);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void addRemoteIceCandidate(JSONObject ice) {
        try {
            final String sdpMid = ice.getString("sdpMid");
            final int sdpMLineIndex = ice.getInt("sdpMLineIndex");
            // The candidate text is read from key "sdp", the same key PeerObserver.onIceCandidate
            // writes.
            final String candidate = ice.getString("sdp");
            AppState.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (PeerSession.getInstance().peerConnection != null) {
                        PeerSession.getInstance().peerConnection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, candidate));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
