// Stand-in for WebRTC's camera capturer: opens and releases the device through
// android.hardware.Camera and moves to the next camera on a switch; no frames are captured.
package org.webrtc;

import android.hardware.Camera;

public class VideoCapturerAndroid {

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
    }

    private int cameraId;
    private Camera camera;

    private VideoCapturerAndroid(int cameraId) {
        this.cameraId = cameraId;
    }

    /** Returns null for a name that no camera has. */
    public static VideoCapturerAndroid create(String deviceName) {
        for (int i = 0; deviceName != null && i < CameraEnumerationAndroid.getDeviceCount(); i++) {
            if (CameraEnumerationAndroid.getDeviceName(i).equals(deviceName)) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    synchronized void startCapture() {
        camera = Camera.open(cameraId);
    }

    synchronized void stopCapture() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public synchronized void switchCamera(CameraSwitchHandler handler) {
        // With fewer than two cameras the handler is not called at all; WebRTC reports a switch
        // error instead.
        if (CameraEnumerationAndroid.getDeviceCount() < 2) {
            return;
        }
        cameraId = (cameraId + 1) % CameraEnumerationAndroid.getDeviceCount();
        if (camera != null) {
            stopCapture();
            startCapture();
        }
        if (handler != null) {
            handler.onCameraSwitchDone(CameraEnumerationAndroid.getDeviceName(cameraId).endsWith("front"));
        }
    }
}
