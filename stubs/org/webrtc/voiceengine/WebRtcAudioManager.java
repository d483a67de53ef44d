// Stand-in for WebRTC's WebRtcAudioManager: keeps the OpenSL ES setting; there is no audio device.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

    private static boolean blacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
