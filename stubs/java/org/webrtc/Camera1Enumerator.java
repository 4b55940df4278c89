/* Stand-in for the WebRTC media engine (native, not served): the members the call code uses; no media flows. */
package org.webrtc;

/** Two cameras, front and back, that capture nothing. */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        return new String[]{"front", "back"};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(final String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer() {
            boolean front = isFrontFacing(deviceName);

            public void startCapture(int width, int height, int framerate) {
            }

            public void stopCapture() {
            }

            public void dispose() {
            }

            public void switchCamera(CameraSwitchHandler handler) {
                front = !front;
                handler.onCameraSwitchDone(front);
            }
        };
    }
}
