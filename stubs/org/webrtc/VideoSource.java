// Stand-in for WebRTC's VideoSource: starts its capturer, and stops it on dispose.
package org.webrtc;

public class VideoSource {

    private final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
        capturer.startCapture();
    }

    public void dispose() {
        capturer.stopCapture();
    }
}
