/*
 * Builds and tears down one WebRTC call using static fields and the PeerSession singleton. start
 * switches the audio mode to in-communication and creates the factory. It then builds an audio
 * track with processing constraints and, if asked, a camera track. Next it creates a peer
 * connection using ICE servers from preferences, and for the caller it creates an offer. The
 * SdpHandler chain started there sets the local description and passes it to the listener. start
 * does nothing while a session is marked started, so stop must run between calls; it releases
 * everything and restores the saved audio mode. The video toggles, renderer swap and camera switch
 * act on the static track and capturer left by start.
 */
package com.ralvono.rtc.call;

import android.content.Context;
import android.media.AudioManager;

import com.ralvono.rtc.call.observer.PeerObserver;
import com.ralvono.rtc.call.observer.SdpHandler;
import com.ralvono.util.AppState;
import com.ralvono.util.AzStackUtils;
import com.ralvono.util.PreferenceUtil;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 包含通话的建立、保持和断开等功能的函数。
 */
public final class RtcClient {
    /**
     * Call read by SignalForwarder and PeerObserver to route signalling; this class only declares
     * it.
     */
    public static CallState current;
    /**
     * Audio mode in force before start, written back by stop.
     */
    private static int savedAudioMode;
    public static boolean audioMuted = false;
    /**
     * Kept from start so the camera enumerator and stop can reach system services.
     */
    private static Context appContext;
    /**
     * Renderer currently attached to videoTrack; setRenderer replaces it and stop detaches it.
     */
    private static VideoRenderer localRenderer;
    private static AudioSource audioSource;
    private static VideoTrack videoTrack;
    private static VideoCapturer capturer;
    private static VideoSource videoSource;

    /**
     * isCaller decides whether an offer is created here. Without it the side waits for a remote
     * offer through PeerSession.applyRemoteDescription. A second call while started is ignored.
     */
    public static void start(Context context, SignalListener listener, boolean isCaller, boolean hasVideo,
                             SurfaceViewRenderer localVideoView,
                             org.webrtc.EglBase.Context localEglContext,
                             org.webrtc.EglBase.Context remoteEglContext) {
        if (!PeerSession.getInstance().started) {
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            // The mode is saved before it is changed, so stop can restore it.
            savedAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            appContext = context;
            // started is set before initializeAndroidGlobals is checked, so even when that returns
            // false and nothing is built, stop must run before start works again.
            PeerSession.getInstance().started = true;
            PeerSession.getInstance().videoEnabled = hasVideo;
            boolean init = PeerConnectionFactory.initializeAndroidGlobals(context, true, true, false);
            if (init) {
                PeerConnectionFactory factory = new PeerConnectionFactory(null);
                PeerSession.getInstance().factory = factory;
                // Hardware video coding uses the two EGL contexts passed in, one for local frames
                // and one for remote frames.
                PeerSession.getInstance().factory.setVideoHwAccelerationOptions(localEglContext, remoteEglContext);

                MediaConstraints audioConstraints = new MediaConstraints();
                // google audio features
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("echoCancellation", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                audioSource = factory.createAudioSource(audioConstraints);
                AudioTrack localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);

                // The stream label carries the current user id, e.g. user 42 gives "ARDAMS_42".
                MediaStream mediaStream = factory.createLocalMediaStream("ARDAMS_" + AppState.currentUserId);
                mediaStream.addTrack(localAudioTrack);
                if (hasVideo) {
                    // Camera2 is used when the device supports it; otherwise Camera1Enumerator is
                    // built with true.
                    if (Camera2Enumerator.isSupported(appContext)) {
                        CameraEnumerator enumerator = new Camera2Enumerator(appContext);
                        capturer = createCapturer(enumerator);
                    } else {
                        CameraEnumerator enumerator = new Camera1Enumerator(true);
                        capturer = createCapturer(enumerator);
                    }
                    // With no usable camera the call goes on audio only, while videoEnabled stays
                    // true and the offer still asks to receive video.
                    if (capturer != null) {
                        videoSource = factory.createVideoSource(capturer);
                        // 720p, 30 fps
                        capturer.startCapture(1280, 720, 30);
                        videoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
                        videoTrack.setEnabled(true);
                        // The local track is first rendered into the local preview view;
                        // setRenderer can move it later.
                        VideoRenderer renderer = new VideoRenderer(localVideoView);
                        videoTrack.addRenderer(renderer);
                        localRenderer = renderer;
                        mediaStream.addTrack(videoTrack);
                    }
                }

                // May be empty if the stored server list could not be parsed.
                LinkedList<PeerConnection.IceServer> iceServers = buildIceServers();
                PeerObserver peerObserver = new PeerObserver(listener);
                MediaConstraints pcConstraints = new MediaConstraints();
                pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
                // PeerObserver forwards gathered candidates and remote streams to the same
                // listener that receives the SDP.
                PeerConnection peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), pcConstraints, peerObserver);
                PeerSession.getInstance().peerConnection = peerConnection;
                // The stream is added before createOffer so the offer describes the local tracks.
                peerConnection.addStream(mediaStream);

                if (isCaller) {
                    MediaConstraints sdpConstraints = new MediaConstraints();
                    sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    // Whether to receive video follows hasVideo, matching the constraints
                    // SdpHandler uses for answers.
                    if (hasVideo) {
                        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    } else {
                        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
                    }
                    // The handler is built with localSide true: its onCreateSuccess sets the local
                    // description, and that set's success sends it through the listener.
                    peerConnection.createOffer(new SdpHandler(true, listener), sdpConstraints);
                }
            }
        }
    }

    private static final String VIDEO_TRACK_ID = "ARDAMSv0";

    /**
     * Moves the local video track from its current renderer to the given view. It does nothing
     * when there is no track or renderer, as in an audio-only call.
     */
    public static void setRenderer(SurfaceViewRenderer remoteVideoView) {
        if (videoTrack != null && localRenderer != null) {
            videoTrack.removeRenderer(localRenderer);
            final VideoRenderer renderer = new VideoRenderer(remoteVideoView);
            videoTrack.addRenderer(renderer);
            localRenderer = renderer;
        }
    }

    /**
     * capturer comes from CameraEnumerator.createCapturer, which returns a CameraVideoCapturer, so
     * the cast holds.
     */
    public static void switchCamera2(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (capturer != null) {
            ((CameraVideoCapturer) capturer).switchCamera(handler);
        }
    }

    /**
     * The track is enabled on a new thread, and videoTrack is checked there because stop may have
     * cleared it in the meantime.
     */
    public static void enableVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (videoTrack != null) {
                    videoTrack.setEnabled(true);
                }
            }
        }).start();
    }

    /**
     * Same as enableVideo but mutes the sent frames; the capturer keeps running.
     */
    public static void disableVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (videoTrack != null) {
                    videoTrack.setEnabled(false);
                }
            }
        }).start();
    }

    /**
     * Reads a JSON array of servers stored under the preference key and maps each entry's url,
     * username and password, with missing fields as "". Any exception, such as a malformed value,
     * ends the loop and returns the servers added so far. Example: two entries, the second without
     * password, give two servers, the second with an empty credential.
     */
    private static LinkedList<PeerConnection.IceServer> buildIceServers() {
        LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
        try {
            String json = PreferenceUtil.getString("com.azstack.ice_server", null);
            JSONArray jsonArray = new JSONArray(json);// ice_server
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String url = jsonObject.optString("url", "");
                String username = jsonObject.optString("username", "");
                String credential = jsonObject.optString("password", "");
                AzStackUtils.prepare();
                iceServers.add(new PeerConnection.IceServer(url, username, credential));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return iceServers;
    }

    /**
     * Does nothing unless started. The local renderer is detached first, then the connection is
     * disposed, and the factory last, after
     * the sources and capturer it created. The session flags are then reset so that start() can
     * run again, and the audio mode is restored.
     */
    public static void stop() {
        if (PeerSession.getInstance().started) {
            if (videoTrack != null && localRenderer != null) {
                videoTrack.removeRenderer(localRenderer);
            }
            videoTrack = null;
            localRenderer = null;
            if (PeerSession.getInstance().peerConnection != null) {
                PeerSession.getInstance().peerConnection.dispose();
                PeerSession.getInstance().peerConnection = null;
            }
            AzStackUtils.prepare();
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
            }
            if (capturer != null) {
                // InterruptedException is rethrown unchecked, which skips the rest of stop,
                // including the flag resets and the audio mode restore.
                try {
                    capturer.stopCapture();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                capturer.dispose();
                capturer = null;
            }
            AzStackUtils.prepare();
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
            }
            // The factory is disposed after the connection and the sources it made.
            if (PeerSession.getInstance().factory != null) {
                PeerSession.getInstance().factory.dispose();
                PeerSession.getInstance().factory = null;
            }
            // Clearing descriptionSent and localDescription lets the next call send its own
            // description.
            PeerSession.getInstance().started = false;
            PeerSession.getInstance().descriptionSent = false;
            PeerSession.getInstance().localDescription = null;

            ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).setMode(savedAudioMode);
        }
    }

    /**
     * Makes two passes over the device names: front-facing cameras first, then the others. The
     * first capturer that is created is returned. Example: devices "0" (back) and "1" (front) give
     * "1". Returns null when there are no devices or every creation fails.
     */
    private static VideoCapturer createCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d("PCRTCClient", "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.e("PCRTCClient", "Creating front facing camera capturer. " + deviceName);
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d("PCRTCClient", "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d("PCRTCClient", "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }
}
