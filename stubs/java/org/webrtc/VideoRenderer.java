/* Stand-in for the WebRTC media engine (native, not served): the members the call code uses; no media flows. */
package org.webrtc;

public class VideoRenderer {
    public VideoRenderer(SurfaceViewRenderer view) {
    }
}
