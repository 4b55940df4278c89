/*
 * One SdpObserver is used at each step of the SDP exchange, and each step posts the next one to
 * AppState.uiHandler. A create success stores the local description and sets it with a new local
 * handler. onSetSuccess passes the stored description to the listener once. For a handler built
 * with localSide false, it also creates an answer if the connection holds a remote offer. Create
 * and set failures are ignored.
 */
package com.ralvono.rtc.call.observer;

import com.ralvono.rtc.call.PeerSession;
import com.ralvono.rtc.call.SignalListener;
import com.ralvono.util.AppState;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * With localSide true, this handles createOffer, createAnswer and setLocalDescription. With false,
 * it handles setRemoteDescription, and a successful set of a remote offer goes on to create an answer.
 */
public final class SdpHandler implements SdpObserver {
    /**
     * Chooses whether onSetSuccess goes on to create an answer.
     */
    private boolean localSide;
    private SignalListener listener;

    public SdpHandler(boolean localSide, SignalListener listener) {
        this.localSide = localSide;
        this.listener = listener;
    }

    @Override
    public void onCreateSuccess(final SessionDescription localSdp) {
        // Stored before the set is posted so onSetSuccess can read it.
        PeerSession.getInstance().localDescription = localSdp;
        final SignalListener listener = this.listener;
        final SessionDescription sdp = localSdp;
        AppState.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the task because stop may clear the connection before it runs.
                if (PeerSession.getInstance().peerConnection != null) {
                    PeerSession.getInstance().peerConnection.setLocalDescription(
                            new SdpHandler(true, listener), sdp);
                }
            }
        });
    }

    /**
     * Failures are not reported; nothing is sent and no further step starts.
     */
    @Override
    public void onCreateFailure(final String s) {
    }

    @Override
    public void onSetSuccess() {
        // Runs after both local and remote sets. A callee setting a remote offer has no local
        // description yet, so nothing is sent. The answer then goes out after its own local set. A
        // caller sends the offer after the local set, and later, when the remote answer is set,
        // descriptionSent is already true.
        SessionDescription localSdp = PeerSession.getInstance().localDescription;
        if (localSdp != null && !PeerSession.getInstance().descriptionSent) {
            try {
                JSONObject sdp = new JSONObject();
                // A type other than OFFER or ANSWER leaves "type" out of the JSON.
                if (localSdp.type == SessionDescription.Type.OFFER) {
                    sdp.put("type", "offer");
                } else if (localSdp.type == SessionDescription.Type.ANSWER) {
                    sdp.put("type", "answer");
                }
                sdp.put("sdp", localSdp.description);
                listener.onSessionDescription(sdp);
                // Set only after the listener returns, so a JSONException leaves it false and a
                // later set may send again.
                PeerSession.getInstance().descriptionSent = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!localSide) {
            final SignalListener listener = this.listener;
            // The copy is false here; the handler given to createAnswer does not use it in
            // onCreateSuccess.
            final boolean localSide = this.localSide;
            final MediaConstraints sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            if (PeerSession.getInstance().videoEnabled) {
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            } else {
                sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            }
            AppState.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Answers only when a remote offer is pending: after a caller sets the remote
                    // answer, the state is STABLE and nothing is created.
                    if (PeerSession.getInstance().peerConnection != null
                            && PeerSession.getInstance().peerConnection.signalingState()
                                    == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                        PeerSession.getInstance().peerConnection.createAnswer(new SdpHandler(localSide, listener), sdpConstraints);
                    }
                }
            });
        }
    }

    /**
     * Set failures are ignored like create failures.
     */
    @Override
    public void onSetFailure(String s) {
    }
}
