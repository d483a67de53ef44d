// Stand-in for WebRTC's PeerConnectionFactory (its native engine cannot load here): builds the
// stand-in connection, stream, source and track objects.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    /** No engine reads field trials here. */
    public static void initializeFieldTrials(String fieldTrialsInitString) {
    }

    public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        return context != null;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * Unlike WebRTC, the configuration and constraints are ignored.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    /**
     * The source is ignored, so the track is not tied to it.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
    }

    public void dispose() {
    }
}
