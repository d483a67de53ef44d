// Stand-in for WebRTC's WebRtcAudioManager: takes the OpenSL ES setting; there is no audio device.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {

    /** There is no audio device to choose OpenSL ES for. */
    public static void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
    }
}
