// Stand-in for WebRTC's camera enumeration: lists the cameras that android.hardware.Camera
// reports, named by index and facing.
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Unlike WebRTC, the name leaves out the orientation, so it ends in front or back;
     * switchCamera relies on that ending.
     */
    static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return "Camera " + index + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
    }

    private static String getNameOfDevice(int facing) {
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
