/* Stand-in for the WebRTC media engine (native, not served): the members the call code uses; no media flows. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Negotiates as the engine would, without media: an offer or answer describes the local streams'
 * tracks, setting the local description gathers one loopback candidate, setting the remote one
 * hands its streams to the observer, and ICE connects once both descriptions and a remote
 * candidate are in.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CONNECTED, CLOSED }

    public enum IceGatheringState { GATHERING, COMPLETE }

    public static class IceServer {
        public IceServer(String uri, String username, String password) {
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription local;
    private SessionDescription remote;
    private int remoteCandidates;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return remote != null && remote.type == SessionDescription.Type.OFFER && local == null
                ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    /**
     * Calls the observer at once on the caller's thread and ignores the constraints, whereas the
     * engine answers asynchronously on its own thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    /**
     * Never reports onSignalingChange and gathers one fixed loopback candidate at once, whereas
     * the engine changes signaling state and gathers candidates asynchronously.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        checkConnected();
    }

    /**
     * Reads only the m= and a=msid lines and puts every track into one stream named by the first
     * msid. It never calls onAddTrack, unlike the engine.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remote = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = null;
        String kind = null;
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).split(" ");
                if (stream == null) {
                    stream = new MediaStream(ids[0]);
                }
                if ("video".equals(kind)) {
                    stream.addTrack(new VideoTrack(ids[1]));
                } else {
                    stream.addTrack(new AudioTrack(ids[1]));
                }
            }
        }
        if (stream != null) {
            observer.onAddStream(stream);
        }
        checkConnected();
    }

    /**
     * Returns true and only counts the candidate, even before a remote description is set, whereas
     * the engine refuses a candidate until one is.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates++;
        checkConnected();
        return true;
    }

    public void dispose() {
        iceState = IceConnectionState.CLOSED;
        localStreams.clear();
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
            }
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:").append(stream.label).append(' ').append(track.id).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private void checkConnected() {
        if (iceState == IceConnectionState.NEW && local != null && remote != null && remoteCandidates > 0) {
            iceState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
