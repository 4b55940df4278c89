/* Stand-in for the WebRTC media engine (native, not served): the members the call code uses; no media flows. */
package org.webrtc;

public class MediaStreamTrack {
    public final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }
}
